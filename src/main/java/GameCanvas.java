/*
 * Full-screen canvas whose constructor picks a model index by matching the MIDlet-Name property
 * against modelNames, then sets the layout flags, screenHeight and paddedHeight from that index;
 * mapKey later uses the same index to translate key codes. paint and the idle methods are empty
 * here. The static fields are read by other classes (SoundPlayer checks legacyLayout), so they
 * hold their defaults until a GameCanvas has been constructed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	// 屏幕与底线预留
		public static int screenWidth = 176;
		public static int paddedHeight = 196;
		public static int screenHeight = 196;	
		public static int offsetY = -3;
		public static int tileSize = 21;
		public static int scale = 2;
		public static int cellSize = 16;
		/**
		 * modelNames and modelHeights are parallel arrays, so entry i of one matches entry i of
		 * the other and both must keep the same length and order.
		 */
		private static String[] modelNames = new String[] { "7610", "V300", "E398",
			"K700", "S402", "6681", "X800", "D508" };
		/**
		 * Stays 0 when no name matches, so the first entry's height and layout act as the default.
		 */
		private static int modelIndex = 0;
		private static int[] modelHeights = new int[] { 208, 204, 204,
			220, 128, 208, 208, 220 };
	
		public static boolean legacyLayout;
		public static boolean altLayout;

		public static boolean active = true;
	public GameCanvas() {
		
		 setFullScreenMode(true);
		 String AppName=
              GameMidlet.instance.getAppProperty("MIDlet-Name");
		 for (int i = 0; i < GameCanvas.modelNames.length; i++) {
				// The comparison starts at character offset 7, skipping a seven-character prefix;
				// SmsMenuScreen.detectChannel matches names built as that prefix plus the same
				// model tags.
				if (AppName.startsWith(GameCanvas.modelNames[i], 7)) {
					GameCanvas.modelIndex = i;
					break;
				}
			}
			if (GameCanvas.modelIndex==1 || GameCanvas.modelIndex==2)
				GameCanvas.legacyLayout=true;
			else if (GameCanvas.modelIndex==0 || GameCanvas.modelIndex==5)
				GameCanvas.altLayout=true;
			GameCanvas.screenHeight =GameCanvas.modelHeights[GameCanvas.modelIndex];
		   // 去掉 32 像素后向上取整到 16 的倍数
		   int tile = GameCanvas.screenHeight
		   - 32;
		   // Rounds up to a multiple of 16: 204 - 32 = 172 has low bits 12, so it becomes (10 + 1)
		   // << 4 = 176; 208 - 32 = 176 and 128 - 32 = 96 are kept as they are.
		   if ((tile & 0xF)!=0) {
			   tile = ((tile >> 4)  + 1) << 4;
		   }
		   GameCanvas.paddedHeight = tile;
	}
	public void paint( Graphics g )
    {
    }
	
	  public static void idleUpdate()
	  {
	  }  
	  public static void idleRender()
	  {

	     }	
	  // 部分机型的按键码映射
	  public int mapKey(int keyCode) {
		  // Negative key codes are made positive first, so the table below sees only magnitudes.
		  if (keyCode < 0) {
			  keyCode = -keyCode;
		  }
      
		  switch (GameCanvas.modelIndex) {
		  case 1:
		  case 2:
			  // Only model indices 1 and 2 are remapped, e.g. 2 becomes 3 and 6 becomes 2;
			  // unlisted codes and every other model return the code unchanged after the sign
			  // flip.
			  switch (keyCode) {
			  case 1:
        keyCode = 1;
        break;
      case 2:
        keyCode = 3;
        break;
      case 5:
        keyCode = 4;
        break;
      case 6:
        keyCode = 2;
        break;
      case 20:
        keyCode = 5;
        break;
      case 21:
        keyCode = 7;
        break;
      case 22:
        keyCode = 6;
			  }
		  case 0:
	    case 3:
	    case 4:
	    default:
	    }

	    return keyCode;
	  }

}
