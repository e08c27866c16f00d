/*
 * Draws a centred pause panel and moves a cursor over its rows in response to key bits, toggling
 * settings or calling back to the canvas listener. show must run before paint: it loads the
 * current option values from MessageMenu and RecordStorage, sets the font index that paint reads,
 * sizes the target panel and pauses the music. Each handleKey call grows the drawn panel halfway
 * toward that target before acting on the key, and paint draws at the grown size. Resume, restart
 * and quit reset the panel to zero size and restart the music.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws and handles user interaction with the pause menu.
 *
 */
public final class PauseMenu {
	
	/**
	 * Shared by all instances and starts at -1, so paint reads a valid font only after show has
	 * set it to 2.
	 */
	protected static int fontIndex=-1;

	private final int menuOrder[]={0,1,2,3,4,5,6};
	private int itemCount=menuOrder.length;
	private int menuWidth;
	private int menuHeight;
	/**
	 * Per-row option state indexed by menu item. Rows 0, 1 and 6 hold -1 and show no value. Rows
	 * 2, 4 and 5 hold 0 or 1, which also index shortMessages. Row 3 holds the music level, from 1
	 * to 10.
	 */
	private int optionValues[]={-1,-1, MessageMenu.getSound(),MessageMenu.getMusicLevel(),MessageMenu.getAutoThrottle(),MessageMenu.getSlowMotion(),-1};

	
    /**
	 * Receives the menu activation events.
	 */
	private MainCanvas menuListener;

	/**
	 * The current menu option selected.
	 */
	private int cursor = 0;

	/**
	 * The labels of the pause menu items.
	 */
	private final static String[] menuLabels;
	
	private final static String shortMessages[];

	static{
    	// Only the first two short messages are kept, which is enough for the 0 and 1 option
    	// values looked up in paint.
    	String[] messages=ResourceLoader.readStrings("short_messages.bin");
    	shortMessages=new String[10];
    	shortMessages[0]=messages[0];
    	shortMessages[1]=messages[1];
        menuLabels = ResourceLoader.readStrings("pause_menu.bin");
	}
	
	public boolean reducedMenu=false;
	private int panelWidth=0;
	private int panelHeight=0;

    /**
     * Creates a new instance of Menu, with appropriate defaults.
     *
     * @param listener
     *            Callback for menu activation events.
     */
    public PauseMenu(MainCanvas listener) {
        menuListener = listener;
    }

	/**
	 * Draws the pause menu panel with its options.
	 *
	 * @param g
	 *            MIDP-provided Graphics reference.
	 */
	public final void paint(Graphics g) {
		int PANEL_ROUNDING = 5;
		int WIDTH, HEIGHT;

		WIDTH = panelWidth;
		// The drawn panel is one line shorter than panelHeight, which show sizes as itemCount plus
		// two lines.
		HEIGHT = panelHeight-MessageMenu.fonts[fontIndex].lineHeight;
		
		
		// Centres the panel in a 240 by 260 area; a 100-wide panel gives x = 70.
		int x=(240 - WIDTH) >> 1;
		int y=(260 - panelHeight) >> 1;
		
		g.setClip(x-5,y-5,WIDTH+10,HEIGHT+10);
		
		// Panel border
		g.setColor(0xFF8400);
		g.fillRoundRect(x-3,y-3,WIDTH+6,HEIGHT+6,WIDTH/PANEL_ROUNDING,HEIGHT/PANEL_ROUNDING);
		// Actual Panel
		
		g.setColor(0x5B2A2A);
		
		g.fillRoundRect(x, y, WIDTH, HEIGHT, WIDTH / PANEL_ROUNDING,
				HEIGHT / PANEL_ROUNDING);


		fontIndex=2;

		int LEADING = MessageMenu.fonts[fontIndex].lineHeight;

        String s=null;

		// Each row moves y down one line before it is drawn, so the first label sits one line
		// below the panel top. Row 3 is skipped and leaves no gap.
		for(int i=0;i<itemCount;i++){
			if(i==3){ //music level
				continue;
			}
			
				s=menuLabels[menuOrder[i]].toUpperCase();
				if(i==3){
					if(MessageMenu.getMusicLevel()>1 && MessageMenu.getMusicLevel()<10){
						
						s+=" < "+optionValues[i]+" >";
					}else if(MessageMenu.getMusicLevel()==10){
						
						s+=" < "+optionValues[i];
					}else if(MessageMenu.getMusicLevel()==1){
						
						s+=" "+optionValues[i]+" >";
					}	
				}else{
				if(optionValues[i]>=0){
					s+=" "+shortMessages[optionValues[i]].toUpperCase();
				}
				}
			
			int w = MessageMenu.fonts[fontIndex].measure(s);
			x=(240 - WIDTH) >> 1;
			y+=LEADING;
			x+=(WIDTH-w)>>1;
			// The selected row gets a rounded outline four pixels wider than its text on each
			// side.
			if(cursor==i){
			    g.setColor(0xFFA800);
				g.drawRoundRect(x-4,y,w+8,LEADING,5,5);
			}
			try{
			MessageMenu.fonts[fontIndex].drawText(g,s,x,y,Graphics.LEFT);
			}catch(Exception e){
	            e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the track in state 0 when returning to the menus and in state 1 otherwise. The stored
	 * music volume is applied again only while sound is 0, which activateSelected treats as on.
	 */
	private final void restartMusic(boolean inMenus){
		if (inMenus) {
    		Music.startTrackInState(MessageMenu.getSound(), 0);
    	} else {
    		Music.startTrackInState(MessageMenu.getSound(), 1);
    	}
    	if(MessageMenu.getSound()==0){
    		Music.setVolume(Music.musicVolume);
    	}
	}
	public final void activateSelected(){
		switch(menuOrder[cursor]){
		case 0: //RESUME PAUSE
    		menuListener.resume(reducedMenu);
    		// Zeroing the panel size makes the panel grow again from nothing the next time it is
    		// shown.
    		panelWidth=0;
    		panelHeight=0;
    		restartMusic(reducedMenu);
			break;
		case 1: //RESTART RACE
    		menuListener.restartRace();
    		panelWidth=0;
    		panelHeight=0;
    		restartMusic(reducedMenu);
			break;
		case 2://SOUND
			// Subtracting from 1 flips the stored value between 0 and 1.
			optionValues[menuOrder[cursor]]=1-optionValues[menuOrder[cursor]];
			MessageMenu.setSound(optionValues[menuOrder[cursor]]);
			if(optionValues[menuOrder[cursor]]==0){//ON
	    		Music.sound=0;
	    	}else{//OFF
	    		Music.sound=1;
	    	}
			break;
			
		case 4://AUTO THROTTLE
			optionValues[menuOrder[cursor]]=1-optionValues[menuOrder[cursor]];
			MessageMenu.setAutoThrottle(optionValues[menuOrder[cursor]]);
			break;
		case 5://SLOW MOTION
			optionValues[menuOrder[cursor]]=1-optionValues[menuOrder[cursor]];
			MessageMenu.setSlowMotion(optionValues[menuOrder[cursor]]);

            break;
		case 6: // quit race
    		menuListener.quitRace();
    		panelWidth=0;
    		panelHeight=0;
    		// Quitting from the full in-race menu leads back to the menus, so the flag is inverted
    		// here.
    		restartMusic(!reducedMenu);
			break;

		}
		
	}
	
	private final void saveMusicLevel(int level){
		Music.musicVolume=level;
        MessageMenu.setMusicLevel(Music.musicVolume);
	}

	public final void handleKey(int keyCode) {
		
		// Halves the gap to the target on each call. With menuWidth 100 the width goes 50, 75, 87,
		// 93, 96, 98, 99 and then stops, because it grows only while below 99.
		if (panelWidth < menuWidth - 1) {
			panelWidth = (panelWidth + menuWidth) / 2;
		}
		if (panelHeight < menuHeight - 1) {
			panelHeight = (panelHeight + menuHeight) / 2;
		}
		
		// Key bits are 8 down, 4 up, 2 right, 1 left and 0x10 fire. Moving down from row 2 with
		// sound at 1 takes an extra step, and landing on row 3 steps past it, so from row 2 the
		// cursor always reaches row 4.
		if ((keyCode & 8) != 0) { // down
			if(cursor==2&& MessageMenu.getSound()==1){     
				cursor++;
			}
			if (cursor < itemCount - 1) {
				cursor++;
			}
			
			if(cursor == 3){
				cursor++;
				return;
			}
			
		}else if ((keyCode & 4) != 0) { // up
			if(cursor==4&& MessageMenu.getSound()==1){     
				cursor--;
			}
			if (cursor > 0) {
				cursor--;
			}
			if(cursor == 3){
				cursor--;
				return;
			}
			
		}else if ((keyCode & 2) != 0 && menuOrder[cursor]==3) { // right
		    // Right raises the level to at most 10 and left lowers it to at least 1. Each change
		    // is written through saveMusicLevel.
		    if(optionValues[menuOrder[cursor]] < 10){
		        optionValues[menuOrder[cursor]]++;
		    }
		    try {
                saveMusicLevel(optionValues[menuOrder[cursor]]);
            } catch (Exception e) {
                e.printStackTrace();
            }
		    return;
		}else if ((keyCode & 1) != 0 && menuOrder[cursor]==3) { // left
		    
            if(optionValues[menuOrder[cursor]] > 1){
                optionValues[menuOrder[cursor]]--;
            }
            try {
                saveMusicLevel(optionValues[menuOrder[cursor]]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }else if ((keyCode & 0x10) != 0) { // fire
        	try {
				activateSelected();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void show(boolean reduced) {
		optionValues[2]=MessageMenu.getSound();
		optionValues[3]=RecordStorage.getMusicVolume();  
		MessageMenu.setMusicLevel(optionValues[3]);
		optionValues[4]=MessageMenu.getAutoThrottle();
		optionValues[5]=MessageMenu.getSlowMotion();		
			if(reduced){
				// A reduced menu shows only the first row, resume.
				itemCount=1;
			}else{
				itemCount=menuOrder.length;
			}		
			reducedMenu=reduced;
			cursor=0;
		
		fontIndex=2;
		// Width is the auto-throttle label joined to the second short message, plus 20 pixels of
		// padding.
		menuWidth = MessageMenu.fonts[fontIndex].measure(menuLabels[4]+" "+shortMessages[1])+20;
		menuHeight=(itemCount+2)*MessageMenu.fonts[fontIndex].lineHeight;
		Music.pause();
	}
}
