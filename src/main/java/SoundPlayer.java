/*
 * Wraps one MMAPI Player built from a mainPack resource stream, realized and prefetched in the
 * constructor so that play can start at once. play is blocked while saveData[0] is 0,
 * stopAndRewind returns playback to the start and also deallocates when GameCanvas.legacyLayout is
 * set, and release frees the player. Every exception is swallowed, so a failed construction can
 * leave player null, and play then does nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 移动端音效播放器
 */
public class SoundPlayer
{
	
	public Player player;
	public static int count;
	
	/**
	 * 构造音效播放器
	 *
	 * @param path   音效文件路径
	 * @param type   音效文件类型
	 * @param repeat 是否重复播放
	 */
	public SoundPlayer(String path, String type, boolean repeat)
	{
		try
		{
			player = Manager.createPlayer(VillageGame.mainPack.openStream(path), type);
			player.realize();
			// A loop count of -1 makes the player repeat until it is stopped.
			if (repeat)
				player.setLoopCount(-1);
				else player.setLoopCount(1);
			player.prefetch();
		}
		catch (Exception e)
		{
		
		}
	}
	
	/**
	 * 播放音效(若没被禁止播)
	 */
	public void play()
	{
		count=0;
		if (player!=null&&!(VillageGame.saveData[0]==0))
		{
			try
			{
				player.start();
			}
			catch (Exception e)
			{
			
			}
		}
	}
	
	/**
	 * 停止播放音效并返回开始位置
	 */
	public void stopAndRewind()
	{
		try
		{
			// Stops only a started player, then rewinds so the next play begins at the start; a
			// null player throws here and the exception is caught.
			if (player.getState() == Player.STARTED)
				player.stop();
			player.setMediaTime(0);
			// Deallocating drops the player back to REALIZED, so the next start must acquire its
			// resources again.
			if(GameCanvas.legacyLayout)
				player.deallocate();
		}
		catch (Exception e)
		{
		
		}
	}
	
	/**
	 * 释放播放器占用的资源
	 */
	public void release()
	{
		if (player == null)
			return;
		try
		{
			if (player.getState() == Player.STARTED)
				player.stop();
			// Resources are released with deallocate before close shuts the player down.
			player.deallocate();
			player.close();
		}
		catch (Exception e)
		{
		
		}
	}
}
