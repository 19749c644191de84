import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 菜单 + 内购 UI
public class SmsMenuScreen implements CommandListener {
	/************** 配置区 **************/
	public static String shortCode = "916066";
	public static String[] productCodes = { "YXX15" ,"YXH15","YXG15"};
	public static String channelCode; 
	
	public static String rmsStoreName = "PM_RMS";
	public static String versionTag;

	/************** 状态 **************/
	public static boolean unlocked = false;
	public static String  smsAddress;         // 全局短信地址
	public static byte[]  scratchBuffer = new byte[1];
	/**
	 * Set by commandAction after a successful rank or share send on a one-in-three roll, and
	 * cleared by the next rollReward call.
	 */
	public static boolean bonusPending;   // 抽彩通知标记

	/************** 命令 **************/
	Command rankCommand   = new Command("排名", Command.OK, 1);
	Command shareCommand  = new Command("发送得分", Command.OK, 1);
	Command reviveCommand = new Command("复活", Command.BACK, 1);
	Command saveCommand   = new Command("保存", Command.OK, 1);
	Command backCommand   = new Command("返回", Command.BACK, 1);
	Command cancelCommand = new Command("取消", Command.BACK, 1);
	public  Form    form;
	/**
	 * Reset to 0 on each successful send; nothing in this class increments it.
	 */
	public static int failCount;
	/************** 方法区 **************/
	// 根据 MIDlet 名称中的机型确定渠道号
	private void detectChannel() {
		// Each test matches the full name prefix plus a model tag; with no match, channelCode and
		// versionTag keep their previous values, null at first.
		String AppName=((MIDlet)GameMidlet.instance).getAppProperty("MIDlet-Name");
		   if(AppName.startsWith("口袋怪兽大乱斗7610")){
		    	channelCode="DGZbjhk010201";
		    	versionTag = "7610";
		    }else if(AppName.startsWith("口袋怪兽大乱斗V300")){
		    	channelCode="DGZbjhk010202";
		    	versionTag = "V300";
		    }else if(AppName.startsWith("口袋怪兽大乱斗E398")){
		    	channelCode="DGZbjhk010203";
		    	versionTag = "E398";
		    }else if(AppName.startsWith("口袋怪兽大乱斗K700")){
		    	channelCode="DGZbjhk010204";
		    	versionTag = "K700";
		    }else if(AppName.startsWith("口袋怪兽大乱斗S402")){
		    	channelCode="DGZbjhk010205";
		    	versionTag = "S402";
		    }else if(AppName.startsWith("口袋怪兽大乱斗6681")){
		    	channelCode="DGZbjhk010206";
		    	versionTag = "6681";
		    }else if(AppName.startsWith("口袋怪兽大乱斗X800")){
		    	channelCode="DGZbjhk010207";
		    	versionTag = "X800";
		    }else if(AppName.startsWith("口袋怪兽大乱斗D508")){
		    	channelCode="DGZbjhk010208";
		    	versionTag = "D508";
		    }
	}

	public void setupSmsAddress() {
		detectChannel();
		smsAddress = shortCode;
	}

	// 已解锁时直接成功，否则发送渠道号短信
	public boolean checkPurchased(int mode, String tip) {
		// With unlocked set no message is sent; otherwise the result comes from sendSms, and the
		// message text is channelCode whatever tip is passed.
		if (unlocked) return true;
		return sendSms(channelCode, 0);
	}

	// —— 底层发送 ——
	public boolean sendSms(String text, int tryTime) {
		MessageConnection conn = null;
		boolean success = true;
		try {
			String url = "sms://" + smsAddress;
			System.out.println(url);
			conn = (MessageConnection) Connector.open(url);
			TextMessage m = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setAddress(url);
			m.setPayloadText(text);
			conn.send(m);
			failCount = 0;
		} catch (IOException e) {
			success = false;
		} catch (SecurityException se) {
			success = false;
		}
		// Returns true only when the connection opened, the send threw neither IOException nor
		// SecurityException, and close succeeded; if open failed, conn is null and the result is
		// false.
		if (conn != null) {
			try {
				conn.close();
				return success;
			} catch (Exception e) {
				System.out.println("smsconn.close() error!!!");
			}
		}
		return false;
		
	}

	// 有待领奖励时按 1/3 概率随机发放道具，返回数量
	public int rollReward() {
		int reward = 0;
		// The flag is read and cleared before the roll, so each pending bonus is tried once.
		boolean roll = bonusPending;
		bonusPending = false;
		if (roll) {
			// nextInt() % 3 lies in -2..2, so == 0 holds about one time in three; Math.abs then
			// gives a count of 1..3 and an item index of 0..2.
			if (((VillageGame.random.nextInt()) % 3) == 0) {
				reward = Math.abs(VillageGame.random.nextInt() % 3) + 1;
				int index = Math.abs(VillageGame.random.nextInt() % 3);
				GameMidlet.screen.grantReward(index, reward);
			}
		}
		return reward;
	}

	public void showRankForm(int mode, String title) {
		GameMidlet.screen.keyPressed(7);
		Form f = new Form(title);
		this.form = f;
		f.append("点击排名将获得系统战绩评估并有机会获得神秘礼品，资费2.0元；点击复活人物将在原地满血复活，资费2.0元。");
		f.addCommand(rankCommand);
		// Mode 1 offers revive beside rank; any other mode offers back instead.
		if (mode == 1) {
			f.addCommand(reviveCommand);
		} else {
			f.addCommand(backCommand);
		}
		f.setCommandListener(this);
		GameMidlet.display.setCurrent(f);
	}

	public void showShareForm(String title) {
		Form f = new Form(title);
		this.form = f;
		f.append("点击发送得分将获得系统战绩评估并有机会获得神秘礼品，30%的中奖机会，资费2.0元。");
		f.addCommand(shareCommand);
		f.addCommand(backCommand);
		f.setCommandListener(this);
		GameMidlet.display.setCurrent(f);
	}

	public void showSaveForm() {
		Form f = new Form("是否保存游戏？");
		this.form = f;
		f.append("点击“保存”后游戏关卡进度及道具将被保存下来，下次游戏时可直接进入当前关卡使用已购买的道具，并有30%的机会得到神秘奖品，资费2.0元。");
		f.addCommand(saveCommand);
		f.addCommand(cancelCommand);
		f.setCommandListener(this);
		GameMidlet.display.setCurrent(f);
	}

	public boolean buyItem(int weaponIdx) {
		switch (weaponIdx) {
		case 0:
			return checkPurchased(2, "购买必杀符成功！");
		case 1:
			return checkPurchased(2, "购买生命符成功！");
		case 2:
			return checkPurchased(2, "购买变身符成功！");
		case 3:
			return checkPurchased(2, "购买关卡成功！");
		default:
			return false;
		}
		
	}

	/************** CommandListener **************/
	public void commandAction(Command c, Displayable d) {
		int saveReward = 0;
		if (c == rankCommand) {
			form.setTitle("发送短信中...");
			boolean ok = checkPurchased(1,
					String.valueOf(GameMidlet.screen.score * 100) + " ABIRD " + versionTag);		
			GameMidlet.display.setCurrent(GameMidlet.screen);
			// The game screen returns and resetGame(0) runs whether or not the send succeeded.
			GameMidlet.screen.resetGame(0);
			// The bonus needs both a successful send (or unlocked) and the one-in-three roll.
			if ((VillageGame.random.nextInt()) % 3 == 0 && ok) {
				bonusPending = true;
			}
		} else if (c == shareCommand) {
			form.setTitle("发送短信中...");
			boolean ok = checkPurchased(1,
					String.valueOf(GameMidlet.screen.score * 100) + " ABIRD " + versionTag);
			GameMidlet.display.setCurrent(GameMidlet.screen);	
			if ((VillageGame.random.nextInt()) % 3 == 0 && ok) {
				bonusPending = true;
			}
		} else if (c == reviveCommand) {
			form.setTitle("发送短信中...");
			boolean ok = checkPurchased(2, "主角已复活！");
			// On success the player is healed to maxHitPoints, saveData[4] is set to 1 and
			// gameState becomes 11; on failure the form stays shown.
			if (ok) {
				GameMidlet.screen.keyPressed(7);
				VillageGame.player.hitPoints = VillageGame.player.maxHitPoints;
				VillageGame.saveData[4] = 1;
				GameMidlet.display.setCurrent(GameMidlet.screen);
				VillageGame.gameState =11 ;
			}
		} else if (c == saveCommand) {
			form.setTitle("发送短信中...");
			boolean ok = checkPurchased(2, "游戏已保存！(第" + GameMidlet.screen.taskIndex + "关)");
			if (ok) {
				GameMidlet.display.setCurrent(GameMidlet.screen);
				// The record is saved before resetGame(1), the same reset the cancel path uses.
				GameMidlet.screen.saveRecord();
				GameMidlet.screen.resetGame(1);
				if ((VillageGame.random.nextInt()) % 3 == 0 && saveReward != 0) {
					bonusPending = true;
				}				
			}
		} else if (c == cancelCommand) {
			GameMidlet.display.setCurrent(GameMidlet.screen);
			GameMidlet.screen.resetGame(1);
		} else if (c == backCommand) {
			GameMidlet.display.setCurrent(GameMidlet.screen);
		}
	}
}
