/*
 * Runs the free-roaming map mode: it builds a map in staged steps, walks the hero tile by tile
 * from held keys, and reacts to exits, treasures, NPCs and pushable actors. update() is a state
 * machine on the state field, in which walking (2), dialog (3 and 8), message and menu waiting (4
 * to 6) and scripted actor moves (7) hand control to one another, and render() draws to match the
 * same state. Each map exit has a condition list checked by checkConditions and an action list run
 * by runStageEvents, and a failed condition runs a fallback script through runEventScript. Actors
 * are shared with GameMain through its by-id and by-position tables, and saveState and loadState
 * write and rebuild the scene in one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoamingScene
{
	/**
	 * Set only while loadState rebuilds the scene. Stage 2 of loadStep reads it to skip actors in
	 * the 31488–31999 id band, because loadState restores those from the saved stream instead.
	 */
	public static boolean loading = false;
	public short            state = 0;      //状态 0：消息、2：行走 3/8：对话 4-6：菜单与消息 7：角色移动
	/**
	 * Map view used for painting and tile queries. Stage 1 either reuses GameMain.mapScene or
	 * replaces it.
	 */
	public MapScene         mapView;
	public Actor            hero;
	public Actor            target;
	/**
	 * Map NPCs outside the 31488–31999 band, filled in stage 2. drawActorLabels walks this array,
	 * so it must be built before the first render in state 2.
	 */
	private Actor[]         npcs = null;
	public MapInfo          mapInfo;
	public short            mapId;
	/**
	 * Static, so every scene that runs stage 0 replaces it.
	 */
	public static String[]  placeNames;
	/**
	 * Position-keyed actor table. The constructor makes it the same table as GameMain.heroByPos,
	 * so entries put or removed through either name are seen by both.
	 */
	private Hashtable       actorsByPos;
	/**
	 * pendingActors, pendingFlags and pendingDelays are parallel lists that queueActorMove and
	 * state 7 keep index-aligned. Entry i holds an actor walking a scripted path, whether it
	 * leaves the registry on arrival, and the direction it is placed with once it stops.
	 */
	private Vector          pendingActors = null;
	private Vector          pendingFlags = null;
	private Vector          pendingDelays = null;
	/**
	 * Actors that stopped a slide in slideTo. State 7 calls updateFollow on them while moves
	 * finish, and later drops those that are no longer active.
	 */
	private Vector          extraActors = null;
	
    /**
     * Two-element tile position (x, y) where queueActorMove places an actor not yet registered.
     * setCursor must run before such a call.
     */
    private short[]         cursor = null; //位置光标
    /**
     * Set by event and exit handlers when they start a dialog, scene, battle or path. update
     * checks it after runStageEvents, so movement keys are not read in the same frame.
     */
    private boolean         moved = true;
    /**
     * Actors in the 31488–31999 band that are on the map now. saveState writes their id, tile and
     * direction, and loadState rebuilds them from that record.
     */
    private Vector          rescuedActors = null;
    /**
     * Animated sprite advanced on every walking frame and painted in render only while mallEnabled
     * is set.
     */
    private Sprite          overlay = null;

    public String caption = null; //浮动地点字幕
    /**
     * Caption box geometry. boxX and the two Y ends bound the slide, and textX and textY are the
     * current drawing corner, which updateCaption moves between boxStartY and boxEndY.
     */
    private int boxX = 0, boxStartY = 0, boxEndY = 0, boxWidth = 0, boxHeight = 0, textX = 0, textY = 0;
    private int phase = 0;          // 0=未显示 1=滑入 2=停留 3=滑出
    /**
     * True for exit captions from startCaption. It keeps phase 2 from timing out, so such a
     * caption slides out only when the hero leaves the exit area.
     */
    private boolean captionActive = false;
    /**
     * Start of the current caption phase in milliseconds. The slide offset is computed from the
     * time elapsed since this moment.
     */
    private long phaseStartTime = 0;
    /**
     * True while a caption is on screen. drawCaption draws only when it is set, and startCaption
     * builds a new exit caption only when it is clear.
     */
    private boolean captionShown = false;
    
    /**
     * Starts in the walking state. The map itself is built later by loadStep stages 0 to 4.
     */
    public RoamingScene(short mapId) 
    {
    	this.mapId = mapId;
       	this.actorsByPos = GameMain.heroByPos;
       	state = 2;
    }
    
    /**
     * Builds the scene one stage per call so that loading can be spread over frames. Stages 0 to 3
     * return false, while stage 4 and any higher number return true to signal that loading is
     * done. Each stage relies on earlier ones (mapInfo from stage 0, mapView from stage 1), so
     * callers must pass 0, 1, 2, 3 and 4 in that order.
     */
    public final boolean loadStep(int stage) throws IOException
    {
    	switch(stage)
    	{
    	case 0:  //读取地图资源
    		mapInfo = ResourceLoader.loadMapInfo((int)mapId);
    		placeNames = null;
    		// One name per exit slot, left null where a slot has no exit tiles.
    		// findNearbyPlaceName indexes this array by the same slot number.
    		placeNames = new String[mapInfo.exitTiles.length];
    		for(int i = 0; i < mapInfo.exitTiles.length; i++)
    		{
    			if(mapInfo.exitTiles[i] != null)
    				placeNames[i] = getPlaceName(mapInfo.exitActions[i]);
    		}
    		// Clears GameMain's actor tables before the later stages add this map's actors.
    		GameMain.clearHeroes();
    		break;
    	case 1: //地图视图
    		// Reuses the current MapScene when it already shows this tile map and clears only its
    		// animation tiles; otherwise it loads a new scene and resets the camera. Camera values
    		// are kept scaled by 1000 because render divides them by 1000, so 1000 places the
    		// camera at pixel 1.
    		if (!(GameMain.mapScene != null && GameMain.mapScene.mapId == mapInfo.tileMapId))
    	           {
    	        		mapView = GameMain.mapScene = new MapScene(Glyph.loadMapData(mapInfo.tileMapId), mapInfo.tileMapId);
    	        		GameMain.cameraX = 1000;
    	                GameMain.cameraY = 1000;
    	                Log.print("地图ID = " + mapInfo.tileMapId);
    	           }else{
    	               mapView = GameMain.mapScene;
    	               mapView.layer.animations.clear();   //删除动画贴片
    	           }
    		break;
    	case 2:	//动画与NPC
    	    {
    	        Vector npcList = new Vector();

    	        // npcData holds four shorts per actor: id, tile x, tile y and the direction passed
    	        // to Actor.place. For example, entries 4 to 7 describe the second actor.
    	        for (int i = 0; i < mapInfo.npcData.length; i += 4)
    	        {
    	            Actor npc = GameMain.loadHeroData(mapInfo.npcData[i]);
    	            if (npc != null)
    	            {
    	                Actor.place(npc, mapInfo.npcData[i + 1], mapInfo.npcData[i + 2], 0, mapInfo.npcData[i + 3]);
    	                Actor.attach(npc, mapView);
    	                Log.print("npc加入 ："+ npc.id);
    	                // Actors in the 31488–31999 band go into rescuedActors instead of npcs, so
    	                // they get no name label. While loadState runs they are skipped entirely,
    	                // because the saved record brings them back at their saved tiles.
    	                if (npc.id >= 31488 && npc.id <= 31999)
    	                {
    	                    if (!loading)
    	                    {
    	                        if (rescuedActors == null)
    	                            rescuedActors = new Vector();
    	                        rescuedActors.addElement(npc);
    	                        GameMain.addHero(npc, true);
    	                    }
    	                }else{
    		                GameMain.addHero(npc, true);
    		                npcList.addElement(npc);
    		            }
    	                
    	            }
    	        }
    	        // Copies the collected NPCs into a fixed array for the per-frame label loop.
    	        npcs = new Actor[npcList.size()];
    	        for (int j = 0; j < npcs.length; j++)
    	        {
    	            Actor n = (Actor)npcList.elementAt(j);
    	            npcs[j] = n;
    	        }
    	    }
    		break;
    	case 3://出口标记与宝箱
    		// A marker sprite is added only where a slot has both a marker tile and exit tiles.
    		// When the exit lists more than one tile pair (length above 2), the sprite is drawn
    		// one tileSize lower.
    		for(int i = 0; i < mapInfo.markerTiles.length; i++)
    		{
    			if(mapInfo.markerTiles[i] != null && mapInfo.exitTiles[i] != null)
    				mapView.layer.addSprite(new MapSprite((byte)6, mapView.layer.tileKey(mapInfo.markerTiles[i][0], mapInfo.markerTiles[i][1]),(short)mapView.layer.toScreenX(mapInfo.markerTiles[i][0], mapInfo.markerTiles[i][1]), (short)((mapView.layer.toScreenY(mapInfo.markerTiles[i][0], mapInfo.markerTiles[i][1]))+(mapInfo.exitTiles[i].length>2?(mapView.layer.tileSize):0)), (short)425, (short)0, (short)0, (short)0, (short)1 ));
    		}
    		
    		// Treasures already listed in unlockedIds are marked opened and placed with state 2
    		// instead of 0. position holds the direction first, then x and y. The loaded list is
    		// also stored in GameMain.treasureUnits.
    		TreasureUnit[] treasureList = ResourceLoader.loadTreasures((short)mapInfo.id);
    		GameMain.treasureUnits = treasureList;
    		if (treasureList != null)
    	            for (int i = 0; i < treasureList.length; i++)
    	            {
    	                if (GameMain.unlockedIds.contains(new Short(treasureList[i].id)))
    	                    treasureList[i].opened = true;
    	                Actor.place(treasureList[i], treasureList[i].position[1], treasureList[i].position[2],
    	                		treasureList[i].opened ? 2 : 0, treasureList[i].position[0]);
    	                Actor.attach(treasureList[i], mapView);
    	                GameMain.addHero(treasureList[i], true);
    	            }
    		
    		overlay = new Sprite(71, 0, 0);
    		overlay.play(0, -1);
    		break;
    	case 4: //主角
    	    // The first party member becomes the walking hero. Its own entry is removed from the
    	    // position table, so lookups by tile, such as getFacingActor and the scan in slideTo,
    	    // do not find the hero.
    	    if (GameMain.partyHeroes.size() > 0)
    	    {
    	    	hero = (Actor)GameMain.partyHeroes.elementAt(0);
    	    	Actor.attach(hero, mapView);
    	    	GameMain.addHero(hero, true);
    	    	actorsByPos.remove(new Short(hero.positionKey()));
    	        flashActor(hero);
    	        hero.path = null;
    	    }

    	    // A pending loading text is shown once as a message and then cleared. Switching to
    	    // state 4 makes update wait for that message before walking resumes.
    	    if (GameMain.instance.loadingText != null)
    	    {
    	        GameMain.uiManager.showMessage((short)-1, (short)0, (short)0, (short)0,
    	                     GameMain.instance.loadingText, 0,
    	                     (byte)0, (byte)-1, null);
    	        this.state = 4;
    	        GameMain.instance.loadingText = null;
    	    }
    	    GameMain.setTheme(mapInfo.themeId);

    	    // Restarts the music for the new map only when music is enabled.
    	    if (GameMain.musicOn)
    	    {
    	    	GameMain.music.stop();
    	        GameMain.music.setMode(0, 4);
    	        GameMain.music.start();
    	    }
    	    return true;
    	default:
    		return true;
    	}
    	
    	// Reached by stages 0 to 3, telling the caller to call again with the next stage.
    	return false;
    }
    
    
    private RoamingScene() {}
    
    /**
     * Writes the map id, then the four hero lists in a fixed order, then a count followed by four
     * shorts (id, tile x, tile y, direction) for each rescued actor. loadState reads back in
     * exactly this order, so the two methods must change together. With no rescued actors the
     * count 0 is still written.
     */
    public final void saveState(DataOutputStream out)
            throws IOException
        {
            out.writeShort(this.mapInfo.id);
            Log.print("save roam id = " + this.mapInfo.id);
            GameMain.writeHeroes(out, GameMain.partyHeroes);
            GameMain.writeHeroes(out, GameMain.enemyUnits);
            GameMain.writeHeroes(out, GameMain.enemyAllyUnits);
            GameMain.writeHeroes(out, GameMain.allyUnits);
            if (rescuedActors != null)
            {
                out.writeShort(rescuedActors.size());
                for (int i = 0; i < rescuedActors.size(); i++)
                {
                    Actor a = (Actor)rescuedActors.elementAt(i);
                    out.writeShort(a.id);
                    out.writeShort(a.tileX);
                    out.writeShort(a.tileY);
                    out.writeShort(a.direction);
                }
            } else{
                out.writeShort(0);
            }

    }
    
    /**
     * Rebuilds the scene from a saveState record. Stages 0 to 3 run first so the map exists, then
     * the hero lists are read, then stage 4 takes the hero from the restored party, and last the
     * rescued actors are recreated. The loading flag stays raised for the whole sequence, so stage
     * 2 leaves band actors to the saved record.
     */
    public static final void loadState(DataInputStream in) throws IOException
    {
        GameMain.chargeSlot = 0;
        GameMain.chargeValue = 0;
        loading = true;

        
        short id = in.readShort();
        
        // A new scene replaces GameMain's roaming scene before any stage runs.
        GameMain.instance.roaming = new RoamingScene(id);
        GameMain.instance.roaming.loadStep(0);
        GameMain.instance.roaming.loadStep(1);
        GameMain.instance.roaming.loadStep(2);
        GameMain.instance.roaming.loadStep(3);

        // The party list is read with false and the other three lists with true, in the order
        // saveState writes them. Each party member is then removed by id, and stage 4 adds the
        // leading member back as the hero.
        GameMain.readHeroes(in, false);
        for (int i = 0; i < GameMain.partyHeroes.size(); i++)
            GameMain.removeHero(((Actor)GameMain.partyHeroes.elementAt(i)).id);
        GameMain.readHeroes(in, true);
        GameMain.readHeroes(in, true);
        GameMain.readHeroes(in, true);
        
        // Stage 4 runs only after the party is read, since it takes the hero from partyHeroes;
        // with an empty party hero stays null and hero.sprite.play below would fail.
        GameMain.instance.roaming.loadStep(4);

        // Created here when stage 2 left the list null, which is the case when only band actors,
        // skipped while loading, would have filled it.
        if (GameMain.instance.roaming.rescuedActors == null)
        	GameMain.instance.roaming.rescuedActors = new Vector();
        // Each rescued actor is read as an id, then x, y and direction, matching the order
        // saveState writes them and the argument order of Actor.place.
        short count = in.readShort();
        for (int i = 0; i < count; i++)
        {
            Actor a = GameMain.loadHeroData(in.readShort());
            if (a != null)
            {
                Actor.place(a, in.readShort(), in.readShort(), 0, in.readShort());
                Actor.attach(a, GameMain.mapScene);
                GameMain.instance.roaming.rescuedActors.addElement(a);
                GameMain.addHero(a, true);
            }
        }
        // Sets the hero's idle animation from its facing, as the walking state does after each
        // step.
        GameMain.instance.roaming.hero.sprite.play(GameMain.instance.roaming.hero.direction / 2, -1);
        // Cleared last, after every rescued actor has been restored.
        loading = false;
    }
    
    /**
     * Moves the camera to the actor's pixel position. A null actor is ignored.
     */
    public final void flashActor(Actor actor)
    {
        if (actor != null)
            GameMain.moveCameraTo(actor.posX, actor.posY);
    }

	/**
	 * Called once per frame. The state field selects the behaviour, and each branch may switch
	 * state for the next frame; for example, a finished dialog step goes to 7 if scripted moves
	 * are queued, to 4 if messages are queued, and otherwise back to 2.
	 */
	public final void update()
	{
		switch(state)
		{
    	case 2: //走动、交互
    		overlay.update();
            updateCaption();
            // A false result from walk is taken to mean the hero has no step in progress. Only
            // then are exits checked, the caption refreshed and input read, so input is read only
            // between steps.
            if (!Actor.walk(hero, hero.path, mapView, 2)){             
                moved = false;
                // When the hero stands on an exit tile, that slot's condition and action lists
                // run. Any action that sets moved stops the key handling below for this frame.
                int mapIdx = findMapPointIndex();
                if(mapIdx != -1)
                	runStageEvents(mapIdx);
                
                startCaption();
                // direction / 2 turns directions 0 and 1 into animation 0, and directions 2 and 3
                // into animation 1.
                hero.sprite.play(hero.direction / 2, -1);           
                if (!moved)
                {
                	// May give the hero a new path, which walk follows from the next frame.
                	handleMoveInput();
                    // The soft keys and number keys open panels; every branch ends in state 5
                    // through openPanel or directly.
                    if (GameCanvas.consumeKey(131072))
                    {
                    	openPanel(0, (int)18, (int)198);
                    }
                    else if (GameCanvas.consumeKey(262144)){
                    	// Without mallEnabled a notice is shown instead of the shop. In either
                    	// case state 5 waits until the message or the panel closes.
                    	if(GameMain.mallEnabled)
                        GameMain.uiManager.openShop(159, 198);
                        else{

                            String text = "目前还不能使用商城功能！";
                            GameMain.uiManager.showMessage((short)-1, (short)0, (short)0, (short)0, 
                                                text, 
                                                                4927770, (byte)0, 
                                                                (byte)26, null);
                            
                        }
                        state = 5;
                    }
                    else if (GameCanvas.consumeKey(16)){
                    	openPanel(2, 50, 198);
                    	
                    }
                    else if(GameCanvas.consumeKey(64)){
                    	openPanel(1, 75, 198);
                    	
                    }
                    else if(GameCanvas.consumeKey(16384)){
                    	openPanel(3, 100, 198);
                    	
                    }
                    else if(GameCanvas.consumeKey(32768)){
                    	openPanel(4, 125, 198);
                    	
                    }
                    else if(GameCanvas.consumeKey(1024)){
                    	
              		 }
                    else{
                    	
                    	// No branch matched, but key bit 4096 is still consumed, so it is
                    	// discarded while walking.
                    	GameCanvas.consumeKey(4096);
                    }
             }           
            }
            // The camera follows the hero on every walking frame, including frames in the middle
            // of a step.
            flashActor(hero);
    		break;
    	case 3: //对话
    	case 8:
    		// State 3 passes 70 to advanceDialog and state 8 passes 0. When a step completes, the
    		// next state is chosen in this order: scripted actor moves (7), queued messages (4), a
    		// remaining dialog (8 for mode 0 after dummyReveal, otherwise 3), and finally walking
    		// (2).
    		int key = (state == 3) ? 70 : 0;
    		if(DialogBox.advanceDialog(key))
    		{
    			DialogBox.nextDialogStep();
    			if(pendingActors != null && pendingActors.size() != 0) //人物移动
    			{
    				state = 7;
    				return;
    			}
    			if(GameMain.uiManager.messages.size() != 0)
                {
    				state = 4;
                    return;
                }
    			if(DialogBox.currentDialog != null)
                {
    				if (DialogBox.currentDialog.mode == 0)
                    {
                        DialogBox.dummyReveal();
                        state = 8;
                        return;
                    }
                    state = 3;
                    return;
                }else{
    	              state = 2;//剧情结束后行走状态   	
                      return;
    		    	} 
    		}
    		break;   	
    	case 4: //悬浮菜单
    	case 5:
    	case 6:
    		//等待浮动文字消失
    		GameMain.handleChargeResult(0,
                    "#buyChargeItem");
    		
	    	// handleChargeResult above runs on every frame spent in these states. They are left
	    	// only when both the message queue and the Popup pending list are empty: an open
	    	// dialog resumes in state 3 or 8, and otherwise walking resumes. Queued messages are
	    	// processed here, and with only popups pending the state is set to 4 and keeps
	    	// waiting.
	    	if(GameMain.uiManager.messages == null || GameMain.uiManager.messages.size() == 0 ){
	             if (GameMain.uiManager.messages.size() == 0 && Popup.getInstance().pending.isEmpty())
	             {
	            	 if(DialogBox.currentDialog != null)
                     {
	            		 if (DialogBox.currentDialog.mode == 0)
                         {
	            			 DialogBox.dummyReveal();
	            			 state = 8;
	            			 return;
                         }
	            		 state = 3;
                         return;
	    				} else{
	    					state = 2;   //回到主界面		
	    				}
	    		
	    		break;
	    		}
	             state = 4;
	             return;
	    	}
	    	else {
	    		GameMain.uiManager.handleMessages(GameMain.instance);	    			
		         return;
		    	}
    	case 7://角色移动
            // moving stays true unless some queued actor is still walking this frame, so it
            // signals that every scripted move has finished, including when nothing is queued.
            boolean moving = true;
            if (pendingActors != null && pendingActors.size() != 0)
            {
                for (int i = 0; i < pendingActors.size(); i++)
                {
                	Actor a = (Actor)pendingActors.elementAt(i);
                    if (!Actor.walk(a, a.path, mapView, 2))
                    {
                        a.path = null;
                        // The finished actor is placed on its final tile with its queued
                        // direction. Flagged actors leave the registry, and the others are entered
                        // again in heroByPos under their new position key, which queueActorMove
                        // removed when the move began. The id test accepts the 31488–31743 band or
                        // any id above 10.
                        Short delay = (Short)pendingDelays.elementAt(i);
                        Actor.place(a, (short)a.tileX,
                             (short)a.tileY, 0, delay.shortValue());

                        Boolean tempBoolean = (Boolean)pendingFlags.elementAt(i);
                        if (tempBoolean.booleanValue())
                            GameMain.removeHero(a.id);
                        else if (a.id >= 31488 && a.id <= 31488+255 || a.id > 10)
                            GameMain.heroByPos.put(new Short(a.positionKey()),a);

                        // All three parallel lists drop index i together, and i is stepped back so
                        // the entry that shifted into slot i is checked in the same pass.
                        pendingActors.removeElementAt(i);
                        pendingFlags.removeElementAt(i);
                        pendingDelays.removeElementAt(i);
                        i--;
                        // Followers from slideTo get updateFollow each time one queued actor
                        // finishes.
                        if (extraActors != null && extraActors.size() != 0)
                        {
                        	for (int j = 0; j < extraActors.size(); j++)
                        	{
                        		Actor extra = (Actor)extraActors.elementAt(j);
                        		Actor.updateFollow(extra);
                        	}
                        }
                    }else{
                        moving = false;
                    }
                }
            }
            if (moving){
            	// Clearing pendingActors lets the dialog branch of states 3 and 8 see that no
            	// moves remain.
            	pendingActors = null;
                pendingFlags = null;
                
            	if(GameMain.uiManager.messages.size() != 0)
	            {
	    			state = 4;
	                return;
	            }
	    		if(DialogBox.currentDialog != null)
	            {
	    			if (DialogBox.currentDialog.mode == 0)
                    {
                        DialogBox.dummyReveal();
                        state = 8;
                        return;
                    }
	    			state = 3;
	                return;
	            }else{
	            	// With no dialog left, inactive followers are removed from the registry, from
	            	// the follower list and from rescuedActors. The method then returns without
	            	// changing state, so state 7 runs again next frame, and walking resumes only
	            	// once the follower list is empty.
	            	if(extraActors != null && extraActors.size() != 0)
	            	{
	            		for (int j = 0; j < extraActors.size(); j++)
	            		{
	            			Actor e = (Actor)extraActors.elementAt(j);
	            			if (!e.active){	
	            				GameMain.removeHero(e.id);
	            				extraActors.removeElementAt(j);
	            				rescuedActors.removeElement(e);
	            				j--;
	            				}
	            			}
	            		return;
	            		}
	    	    	state = 2;//剧情结束后行走状态   
	               return;
	    		    	} 
               }
        break;
		case 0:
			// State 0 shows queued messages over the map and switches to walking once the queue is
			// empty.
			if(GameMain.uiManager.messages.size() != 0)
            {
				GameMain.uiManager.handleMessages(GameMain.instance);
                return;
            }
			state = 2;
		break;
		default:
			break;
		}
	}

	/**
	 * A negative x or y selects the hero's current tile instead of the given one. The array is
	 * created on first use.
	 */
	public final void setCursor(short x, short y)
    {
        if (cursor == null)
            cursor = new short[2];
        if (x < 0 || y < 0)
        {
            cursor[0] = (short)hero.tileX;
            cursor[1] = (short)hero.tileY;
        } else{
            cursor[0] = x;
            cursor[1] = y;
        }

    }
    
    /**
     * Queues a path-finding move; it is queueActorMove with directMove false.
     */
    public final void queueActor(short actorId, short x, short y, short orientation, boolean remove)
    {
        queueActorMove(actorId, x, y, orientation, remove, false);
    }
    
    
	/**
	 * Looks the actor up by id and loads it if absent; an id that can be neither found nor loaded
	 * is ignored. An actor not yet registered is placed at cursor, attached and registered before
	 * its move starts. directMove uses moveStraight; otherwise pathToLimited routes around
	 * actorsByPos with a Short.MAX_VALUE limit. A negative x or y targets the hero's tile. The
	 * move is appended to the three pending lists that state 7 drains.
	 */
	public final void queueActorMove(short actorId, short x, short y, short orientation,
            boolean flag, boolean directMove)
      {
          Actor a = GameMain.findHero(actorId);
          if (a == null)
              a = GameMain.loadHeroData(actorId);
          if (a != null){
              if (!GameMain.heroById.containsKey(new Short(a.id)))
              {
                  Actor.place(a, cursor[0],
                               cursor[1], 0, (short)0);
                  Actor.attach(a, mapView);
                  GameMain.addHero(a, true);
              }
              if (directMove)
                  Actor.moveStraight(a, x < 0 ? (int)(short)hero.tileX : (int)x, y < 0 ? (int)(short)hero.tileY : (int)y);
              else
            	  Actor.pathToLimited(a, mapView, x < 0 ? (int)(short)hero.tileX : (int)x, y < 0 ? (int)(short)hero.tileY : (int)y, actorsByPos, (short)Short.MAX_VALUE);
              
       
              GameMain.heroByPos.remove(new Short(a.positionKey())); //临时移动
              if (pendingActors == null)
              {
                  pendingActors = new Vector();
                  pendingFlags = new Vector();
                  pendingDelays = new Vector();
              }
              pendingActors.addElement(a);
              pendingFlags.addElement(new Boolean(flag));
              pendingDelays.addElement(new Short(orientation));
          }
      }
    
    //任务和剧情的触发条件检查
    private boolean checkPrerequisites(int mapIdx)
    {
        // Every nonzero condition id in the slot must pass. The first one that fails runs the
        // event script with the same id, and the exit's actions are skipped.
        short[] conditions = mapInfo.conditions[mapIdx];
        for (int i = 0; i < conditions.length; i++)
        {
            if (conditions[i] != 0 && !checkConditions(conditions[i]))
            {
                runEventScript(conditions[i]);
                return false;
            }
        }

        return true;
    }
    
    /**
     * Interprets a script stored as an array of shorts. Each opcode uses a fixed number of slots
     * (opcode 1 uses 4, 2 uses 2, 3 uses 5, 4 uses 3, 5 uses 1, 6 and 7 use 2 each), and any other
     * opcode ends the script. Opcodes after one that changes state still run in the same call.
     */
    private void runEventScript(short actionId)
    {
    	short[] data = ResourceLoader.loadEventScript(actionId);
        if (data == null)
            return;
        int i = 0;
        while (i < data.length)
            switch (data[i])
            {
            	case 1: //对话选项
            		 DialogNode dialog;
                     // A choice that resolves to a node becomes the current dialog and switches
                     // update to state 3. A null result leaves the state unchanged.
                     if ((dialog = DialogBox.setDialogChoice(data[i + 1], data[i + 2], data[i + 3])) != null)
                     {	
                    	 DialogBox.currentDialog = dialog; 
                         state = 3; 
                         moved = true;
                     }
                     i += 4;
                     break;	
            	case 2: // 场景转换
                    SceneRunner.startScene(data[i + 1]);
                    moved = true;
                    i += 2;
                    break;
                    
                case 3: /* 放置主角并开始对话 */ 
                	Actor.place(GameMain.instance.roaming.hero,data[i + 2], data[i + 3], 0, data[i + 4]);
                    GameMain.startDialog(data[i + 1]);
                    moved = true;
                    i += 5;
                    break;

                case 4: /* 开启战斗 */
                    GameMain.startBattle(data[i + 1], data[i + 2]);
                    moved = true;
                    i += 3;
                    break;
                    
                case 5: /* 人物移动 */
                	// Routes the hero toward the first two entries of its current path, and only
                	// when that path holds at least two values.
                	if (hero.path != null && hero.path.length >= 2){
                        Actor.pathTo(hero, mapView, hero.path[0], hero.path[1], actorsByPos);
                        moved = true;
                    }
                    i++;
                    break;
                    
                case 6: //开启剧情
                    TriggerList.showSequence(data[i + 1]);
                    i += 2;
                    break;
                    
                case 7: //关闭剧情
                    TriggerList.closeSequence(data[i + 1]);
                    i += 2;
                    break;
                    
                default:
                	i = data.length;
                	break;
        }
    }
    
    
    /**
     * Every entry must hold. A missing table counts as passed and an unknown opcode fails. Opcode
     * 2 checks CommandQueue.hasItem with the next two values, opcode 1 checks a trigger state,
     * opcode 3 checks that a found actor has at least the given level, and opcode 4 checks that a
     * treasure's opened flag equals (value > 0); a treasure that is not found passes. For example,
     * [3, 5, 10] fails when actor 5 is absent or below level 10.
     */
    private boolean checkConditions(short prerequisiteId)
    {
        short[] data = ResourceLoader.loadConditions(prerequisiteId);
        if (data == null)
        {
            return true;
        }
        int i = 0;
        while (i < data.length)
            switch (data[i])
            {
            case 0: //无条件
                i++;
                break;

            case 2:
                if (!CommandQueue.hasItem(data[i + 1], data[i + 2]))
                    return false;
                i += 3;
                break;

            case 1: //剧情判定
                if (!TriggerList.hasState(data[i + 1], data[i + 2]))
                    return false;
                i += 3;
                break;

            case 3:
                Actor a = GameMain.findHero(data[i + 1]);
                if (a == null || a.level < data[i + 2])
                    return false;
                i += 3;
                break;

            case 4:
                TreasureUnit m = GameMain.findTreasure(data[i + 1]);
                if (m != null){
                    boolean exist = data[i + 2] > 0;
                    if (m.opened != exist)
                        return false;
                }
                i += 3;
                break;

            default:
                return false;
            }

        return true;
    }

    
    
    
    /**
     * Runs the exit slot's action list only after its prerequisites pass. Opcode lengths are 5 for
     * opcode 1, 2 for opcode 2, 3 for opcodes 3 and 4, and 2 for opcode 5. Unlike runEventScript,
     * an unknown opcode here skips one slot and the list continues.
     */
    private void runStageEvents(int mapIdx)
    {
    	if (!checkPrerequisites(mapIdx))
            return;
    	short[] data = mapInfo.exitActions[mapIdx];
        int i = 0;
        while (i < data.length)
            switch (data[i])
            {
            case 1: /* 放置主角并开始对话 */
            	Actor.place(GameMain.instance.roaming.hero,data[i + 2], data[i + 3], 0, data[i + 4]);
                GameMain.startDialog(data[i + 1]);
                moved = true;
                i += 5;
                break;

            case 2: // 场景转换
                SceneRunner.startScene(data[i + 1]);
                moved = true;
                i += 2;
                break;
                
            
            case 3: /* 开启战斗 */
                GameMain.startBattle(data[i + 1], data[i + 2]);
                moved = true;
                i += 3;
                break;

            case 4: /* 菜单界面 */
                GameMain.openWorldMap();
                // The node index in the data is 1-based, so a value of 3 selects nodes[2] and sets
                // the flag named by the next value.
                NodeMap.selectedIndex = data[i + 1] - 1;
                NodeMap.nodes[data[i + 1] - 1].flags[data[i + 2]] = true;
                moved = true;
                i += 3;
                break;
                
            case 5: //关闭剧情
                TriggerList.closeSequence(data[i + 1]);
                i += 2;
                break;
            default:
            	i++;
            	break;
        }
    }
    
    /**
     * Returns the first exit slot that has a tile pair equal to the hero's tile, or -1. Each
     * exitTiles row is a flat list of x,y pairs.
     */
    private int findMapPointIndex()
    {
    	for (int i = 0; i < mapInfo.exitTiles.length; i++)
        {
            if (mapInfo.exitTiles[i] == null)
                continue;
            for (int j = 0; j < mapInfo.exitTiles[i].length; j += 2)
                if (hero.tileX == mapInfo.exitTiles[i][j] && hero.tileY == mapInfo.exitTiles[i][j + 1])
                    return i;
        }

        return -1;
    }
    
  
    
    /**
     * Asks the UI to dismiss the current target's id, if there is a target, and switches to state
     * 6, where update waits for messages to clear.
     */
    public final void dismissTarget()
    {
        if (target != null)
            GameMain.uiManager.dismiss(target.id);
        state = 6;
    }
    
    /**
     * Opens the UI panel and enters state 5, where update waits until messages and popups are
     * gone.
     */
    public final void openPanel(int type, int x,int y)
    {
    	GameMain.uiManager.openPanel(type ,x ,y);
        state = 5;
    }  
    
	/**
	 * A neighbouring tile can be entered only if no actor is registered on it and mapView.canStep
	 * allows the step from the hero's tile with Actor.moveFlags.
	 */
	private boolean canWalkTo(int x, int y)
    {
        Short pos = new Short(mapView.layer.tileKey(x, y));
        Actor actor = (Actor)actorsByPos.get(pos);
        if(actor == null)
        {
        	if (!mapView.canStep(hero.tileX, hero.tileY, x, y, Actor.moveFlags))
        		return false;
        	return true;
        }
        
        return false;
    }

	
	/**
	 * Held key bits 1, 2, 4 and 8 step the hero to tileY-1, tileY+1, tileX-1 and tileX+1. A
	 * blocked step only turns the hero to direction 3, 0, 2 or 1 and shows frame 2 + direction/2;
	 * for direction 3 that is frame 3. The consumed key 65536 acts on the actor on the tile in
	 * front.
	 */
	private void handleMoveInput()
    {
		//上下左右移动
        if (GameCanvas.isKeyHeld(1))
        {
            if (canWalkTo(hero.tileX, hero.tileY - 1))
                Actor.pathTo(hero, mapView, hero.tileX, hero.tileY - 1, actorsByPos);
            else
            {
                hero.direction = 3;
                hero.sprite.setFrame(2 + hero.direction / 2, 0);
            }
            state = 2;
            moved = false;
        } else if (GameCanvas.isKeyHeld(2))
        {
            if (canWalkTo(hero.tileX, hero.tileY + 1))
                Actor.pathTo(hero, mapView, hero.tileX, hero.tileY + 1, actorsByPos);
            else
            {
                hero.direction = 0;
                hero.sprite.setFrame(2 + hero.direction / 2, 0);
            }
            state = 2;
            moved = false;
        } else if (GameCanvas.isKeyHeld(4))
        {
            if (canWalkTo(hero.tileX - 1, hero.tileY))
                Actor.pathTo(hero, mapView, hero.tileX - 1, hero.tileY, actorsByPos);
            else
            {
                hero.direction = 2;
                hero.sprite.setFrame(2 + hero.direction / 2, 0);
            }
            state = 2;
            moved = false;
        } else if (GameCanvas.isKeyHeld(8))
        {
            if (canWalkTo(hero.tileX + 1, hero.tileY))
                Actor.pathTo(hero, mapView, hero.tileX + 1, hero.tileY, actorsByPos);
            else
            {
                hero.direction = 1;
                hero.sprite.setFrame(2 + hero.direction / 2, 0);
            }
            state = 2; 
            moved = false;
        } else if (GameCanvas.consumeKey(65536))   //焦点事件（宝箱等）
        {
            target = getFacingActor();
            if (target != null){

                Log.print("check NPC id = " + target.id);
                // Negative ids mark treasures. Kind 0 opens freely, and kind 1 also needs
                // anyHeroHasFlag. Any other case shows a lock notice whose prompt, and the message
                // action attached to it, depend on hasItem(10241, 1).
                if (target.id < 0) //打开宝箱
                {
                    TreasureUnit treasure = (TreasureUnit)target;
                    if (!treasure.opened)
                    {
                        if (treasure.kind == 0 || (treasure.kind == 1
                                                && GameMain.anyHeroHasFlag()))
                        {
                            // The treasure is marked opened only when grantItems succeeds.
                            // Treasure id -32767 also closes trigger sequences 29, 30 and 31.
                            if (CommandQueue.grantItems(treasure.keyId, true, true, false))
                            {
                            	GameMain.openTreasure(treasure.id);
                            	if(treasure.id == (short)-32767){
                            		TriggerList.closeSequence((short)29);
                            		TriggerList.closeSequence((short)30);
                            		TriggerList.closeSequence((short)31);
                            	}
                            }
                        }
                         else
                         {
                             StringBuffer conditionText = new StringBuffer("宝箱紧紧锁着，需要装备商城的偷天盗圣才能打开！");
                             if(CommandQueue.hasItem(10241,1)){
                            	 conditionText.append("是否现在装备偷天盗圣？");
                                 GameMain.uiManager.showMessage((short)-1, (short)0, (short)0, (short)0, 
                                		conditionText.toString(), 
                                                                  4927770, (byte)1, 
                                                                  (byte)80, null);
                             }
                             else
                             {
                            	 conditionText.append("是否现在购买偷天盗圣？");
                                 // The item id is stored both in pendingId and in the UI variable
                                 // table before the prompt is shown.
                                 GameMain.uiManager.vars.put("物品ID", new Integer(GameMain.pendingId = 20510));
                                 GameMain.uiManager.showMessage((short)-1, (short)0, (short)0, (short)0, 
                                		 conditionText.toString(), 
                                                                   4927770, (byte)1, 
                                                                   (byte)56, null);
                             }
                             state = 5;
                         }
                    }else{
                        GameMain.uiManager.showMessage((short)-1, (short)0, (short)0, (short)0, 
                        			"打开着的宝箱", 
                                             4927770, (byte)0, 
                                             (byte) -1, null);
                    }
                    // A message queued above sends the scene to state 4 to wait for it; otherwise
                    // walking continues.
                    if(GameMain.uiManager.messages.size() != 0)
                    {
                        state = 4;
                        return;
                    }
                    state = 2;
                    return;
                }                 
                
                            
                // Actors outside the 31488–31999 band turn to face the hero and get a dialog. A
                // start trigger opens its sequence; otherwise an end trigger closes its sequence;
                // and if neither sets a dialog, pickDialog supplies one.
                if (target.id < 31488 || target.id > 31999)
                {
                    Actor.faceTo(target, hero.tileX, hero.tileY);
                    target.sprite.play(target.direction / 2, -1);
                    Trigger t = TriggerList.findStartTrigger(hero, target);
                    if (t != null)
                    {
                        DialogBox.currentDialog = DialogBox.applyTrigger(hero, target, t);
                        TriggerList.showSequence(t.triggerKey);
                    } else {
                        t = TriggerList.findEndTrigger(hero, target);
                        if (t != null)
                        {
                            DialogBox.currentDialog = DialogBox.applyTrigger(hero, target, t);
                            TriggerList.closeSequence(t.triggerKey);
                        }
                    }
                    if (DialogBox.currentDialog == null)
                        DialogBox.currentDialog = DialogBox.pickDialog(hero, target);
                    state = 3;
                    return;
                }
                
                // Band ids up to 31743 are pushed in the direction from the hero toward them. Ids
                // from 31744 to 31999 get no response.
                if (target.id <= 31743) //推动角色
                {
                	short dir = Actor.directionTo(hero, target.tileX,target.tileY);
                    slideTo(dir, target);
                    return;
                }
                
                
            }
        }            
	}
	
	// 沿方向滑动到障碍、高度变化或其他角色前
	private void slideTo(short direction, Actor mover)
	{
		// The scan starts one tile past the mover and stops at the first tile that differs in
		// height from the previous tile, is not walkable, or holds an actor, then steps back one
		// tile. For example, moving east from (3,4) with a wall at (6,4) ends at (5,4). An actor
		// that stops the slide and lies in the 31488–31743 band is kept as occupant.
		int startX = mover.tileX;
		int startY = mover.tileY;
		Actor occupant = null;
		switch(direction)
		{
		case 0: //south
			startY = startY + 1;
			// Reaching the map edge leaves startY equal to rows, and the clamp below turns that
			// into rows - 1. The other three directions clamp the same way.
			while(startY < mapView.layer.rows)
			{
				Actor other = (Actor)GameMain.heroByPos.get(new Short(mapView.layer.tileKey(startX, startY)));
	            if (mapView.heightAt(startX, startY) != mapView.heightAt(startX, (startY - 1))
	                || !mapView.isWalkable(startX, startY))
	            {
	                startY--;
	                break;
	            }
	            if (other != null)
	            {
	                startY--;
	                if (other.id >= 31488 && other.id <= 31743)
	                    occupant = other;
	                break;
	            }
	            startY++;
			}
			if (startY >= mapView.layer.rows)
                startY = mapView.layer.rows - 1;
			break;
		case 1:// east
			startX = startX + 1;
            while (startX < mapView.layer.columns)
            {
                Actor other = (Actor)GameMain.heroByPos.get(new Short(mapView.layer.tileKey(startX, startY)));
                if (mapView.heightAt(startX, startY) != mapView.heightAt((startX - 1), startY) || !mapView.isWalkable(startX, startY))
                {
                    startX--;
                    break;
                }
                if (other != null)
                {
                    startX--;
                    if (other.id >= 31488 && other.id <= 31743)
                        occupant = other;
                    break;
                }
                startX++;
            }
            if (startX >= mapView.layer.columns)
                startX = mapView.layer.columns - 1;
            break;

        case 2: // west
            startX = startX - 1;
            while (startX >= 0)
            {
                Actor other = (Actor)GameMain.heroByPos.get(new Short(mapView.layer.tileKey(startX, startY)));
                if (mapView.heightAt(startX, startY) != mapView.heightAt(startX + 1, startY) || !mapView.isWalkable(startX, startY))
                {
                    startX++;
                    break;
                }
                if (other != null)
                {
                    startX++;
                    if (other.id >= 31488 && other.id <= 31743)
                        occupant = other;
                    break;
                }
                startX--;
            }
            if (startX < 0)
                startX = 0;
            break;

        case 3: // north
            startY = startY - 1;
            while (startY >= 0)
            {
                Actor other = (Actor)GameMain.heroByPos.get(new Short(mapView.layer.tileKey(startX, startY)));
                if (mapView.heightAt(startX, startY) != mapView.heightAt(startX, startY + 1) || !mapView.isWalkable(startX, startY))
                {
                    startY++;
                    break;
                }
                if (other != null)
                {
                    startY++;
                    if (other.id >= 31488 && other.id <= 31743)
                        occupant = other;
                    break;
                }
                startY--;
            }
            if (startY < 0)
                startY = 0;
            break;
		}
		
		// A stopping actor from the pushable band joins the followers that state 7 updates. The
		// mover is then queued as a straight move with direction 0, and the scene switches to
		// state 7.
		if (occupant != null)
        {
            if (extraActors == null)
                extraActors = new Vector();
            extraActors.addElement(occupant);
        }
        queueActorMove(mover.id, (short)startX, (short)startY, (short)0, false, true);
        state = 7;
	}
		
	/**
	 * Returns the actor on the tile in front of the hero, or null when that tile is off the map or
	 * its height differs from the hero's tile by more than 1; heights 2 and 4 differ by 2, so that
	 * case gives null.
	 */
	private Actor getFacingActor()
    {
		int frontX = hero.tileX;
        int frontY = hero.tileY;
        switch (hero.direction)
        {
        case 0: // 前
            frontY = hero.tileY + 1;
            break;

        case 1: // 右
            frontX = hero.tileX + 1;
            break;

        case 2: // 左
            frontX = hero.tileX - 1;
            break;

        case 3: // 后
            frontY = hero.tileY - 1;
            break;

        default:
            ;
        }
        if (frontX < 0 || frontX >= mapView.layer.columns || frontY < 0 || frontY >= mapView.layer.rows)
            return null;
        if (Math.abs( mapView.heightAt(hero.tileX, hero.tileY) 
              - mapView.heightAt(frontX, frontY)) > 1)
            return null;
        
        Short key = new Short(mapView.layer.tileKey(frontX, frontY));
        return (Actor)actorsByPos.get(key);
        
    }
	
	
    /**
     * Draws according to the same state field as update, dividing camera values by 1000 to get the
     * pixel scroll. State 3 returns right after the dialog box, and state 8 clears the 176×208
     * screen and shows only the dialog text.
     */
    public final void render(Graphics g)
    {
        switch (state)
        {
        case 0:
        	mapView.paint(g, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
        	if(GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0)
        	{
        		GameMain.uiManager.drawMessages(g, 0, 0);
                return;
        	}	        		
        	break;
        case 2:/*绘制场景、主角、和其他角色*/
        	mapView.paint(g, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
        	// Name labels and the caption are drawn after the map so that they appear on top of
        	// it.
        	drawActorLabels(g, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
        	drawCaption(g, textX, textY);
        	// The status bar is drawn from three pieces of one image; the overlay shows only while
        	// mallEnabled is set.
        	Image sprite = GlyphTable.get(716).image;
        	Glyph.drawImage(g, sprite, 40, 0, 159, 20, 0, 34, 188, 0);
        	Glyph.drawImage(g, sprite, 0, 0, 41, 20, 0, 0,188, 0);
        	Glyph.drawImage(g, sprite, 198, 0, 41, 20, 0, 135, 188, 0);
        	if(GameMain.mallEnabled){
        	overlay.setPosition(156, 208); 
        	overlay.paint(g, 0);
        }
        	break;
        case 3:
        	mapView.paint(g, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
        	DialogBox.drawDialog(g, 0, 138, 176, 70, GlyphTable.get(338));
        	return;
            
        case 4:/*绘制场景*/
        case 5:
        case 6:
        	mapView.paint(g, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
        	if(GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0)
        		GameMain.uiManager.drawMessages(g, 0, 0);
            break;   
        case 7:
        	mapView.paint(g, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
            break;
        case 8:
        	g.setColor(0);
        	g.fillRect(0,0,176,208);
        	DialogBox.drawDialogText(g, 176, 0);
        	break;
        }
    }
    
    /**
     * Called on walking frames between steps. The first time the hero comes within Manhattan
     * distance 2 of an exit, it builds a "通向：" caption centred horizontally: with a measured width
     * of 60, boxWidth is 70 and boxX is (176 - 70) / 2 = 53. The caption slides up from y 187 to
     * 208 - boxHeight - 21. While it stays active, leaving every exit range starts the slide-out.
     */
    public final void startCaption()
    {
    	if (!captionShown)
        {
            caption = findNearbyPlaceName();
            if (caption == null)
            	return;
            caption = "通向：" + caption;
            int[] metrics = UiRenderer.measureWrappedText(caption, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT,
                0, 176);
            boxWidth = metrics[0] + 10;
            boxHeight = metrics[1] + 4;
            phaseStartTime = System.currentTimeMillis();
            phase = 1;
            boxX = (176 - boxWidth) / 2;
            boxStartY = 187;
            boxEndY = (208 - boxHeight) - 21;
            textX = boxX;
            textY = boxStartY;
            captionActive = true;
            captionShown = true;
        }else if(captionActive){
        	String placeName;
        	placeName = findNearbyPlaceName();
            // A caption already sliding out, or not shown (phase 3 or 0), is left alone.
            if (placeName == null && phase != 3 && phase != 0){
            	phase = 3;
            	phaseStartTime = System.currentTimeMillis();
            }
        }
        
    }
    
    /**
     * Clears the text so that startCaption can build a new caption on a later frame; phase is left
     * unchanged.
     */
    private void resetCaption()
    {
        caption = null;
        captionShown = false;
    }

    /**
     * Moves the caption by (boxEndY - boxStartY) * elapsed / 500 pixels from its current textY.
     * elapsed counts from the start of the phase, so each frame adds a larger step. Example
     * sliding in with boxStartY 187 and boxEndY 167: after 100 ms, -20 * 100 * 1000 / 500 / 1000 =
     * -4, so textY goes from 187 to 183.
     */
    private void updateCaption()
    {
    	switch (phase)
        {
        case 1: // 滑入
            textY = (int)(textY + (boxEndY - boxStartY) * (System.currentTimeMillis() - phaseStartTime)
                      * 1000L / 500L / 1000L);
            // Both slide directions are handled, so the same test serves exit captions moving up
            // and map-name captions moving down. textY is clamped to boxEndY before the hold phase
            // starts.
            if ((boxEndY > boxStartY && textY > boxEndY)
                 || (boxEndY < boxStartY && textY < boxEndY))
            {
                textY = boxEndY;
                phase = 2;
                phaseStartTime = System.currentTimeMillis();
            }
            break;

        case 2: // 等待 3 秒
            // Only a caption with captionActive false times out here after 3000 ms. Exit captions
            // wait for startCaption to start phase 3.
            if (!captionActive
                 && System.currentTimeMillis() - phaseStartTime > 3000)
            {
                phase = 3;
                phaseStartTime = System.currentTimeMillis();
            }
            break;

        case 3: // 滑出
            textY = (int)(textY - (boxEndY - boxStartY) * (System.currentTimeMillis() - phaseStartTime) * 1000L / 500L / 1000L);
            // Once textY passes back beyond boxStartY in the direction of travel, the caption is
            // reset and stops being drawn.
            if ((boxEndY > boxStartY && textY < boxStartY)
                 || (boxEndY < boxStartY && textY > boxStartY) )
            {
                resetCaption();
                return;
            }
            break;
        }
    }
    
    /**
     * Draws a shadow rectangle offset by 4 pixels, a tiled background from sprite 338, two border
     * rectangles, and the text inset by 5 and 2 pixels.
     */
    private void drawCaption(Graphics g, int screenX, int screenY)
    {
        if (captionShown)
        {
            g.setColor(0);
            g.fillRect(screenX + 4, screenY + 4, boxWidth, boxHeight);
            UiRenderer.drawTiledSprite(g, (short)338, screenX, screenY, boxWidth, boxHeight);
            g.setColor(4927770);
            g.drawRect(screenX - 2, screenY - 2, boxWidth + 3, boxHeight + 3);
            g.setColor(44799);
            g.drawRect(screenX - 1, screenY - 1, boxWidth + 1, boxHeight + 1);
            g.setColor(0);
            g.drawString(caption, screenX + 5, screenY + 2, 0);
        }
    }
    
    /**
     * Action type 1 names the map whose id follows it, loading that map's info and falling back to
     * a fixed string when the info cannot be read. Type 4 names the world map. Every other type
     * has no name and returns null.
     */
    private static String getPlaceName(short[] target)
    {
        if (target[0] == 1)
        {
        	 MapInfo mapInfo = null;
             try
             {
                 mapInfo = ResourceLoader.loadMapInfo((int)target[1]);
             }
             catch (IOException ex)
             {
            	 IOException e = ex;
                 ex.printStackTrace();
             }
            if (mapInfo == null)
                return "\u672A\u77E5\u5730\u70B9";
            
            return mapInfo.name;
        }
        if (target[0] == 4)
            return "世界地图";
        return null;
    }
    
    /**
     * Returns the name of the first exit slot with a tile within Manhattan distance 2 of the hero.
     * For example, an exit at (5,7) matches a hero at (6,8), since 1 + 1 = 2. The slot's name may
     * itself be null.
     */
    private String findNearbyPlaceName()
    {
        for (int i = 0; i < mapInfo.exitTiles.length; i++)
        {
        	if (mapInfo.exitTiles[i] == null)
                continue;
            for (int j = 0; j < mapInfo.exitTiles[i].length; j += 2)
                if (Math.abs(mapInfo.exitTiles[i][j] - hero.tileX)+
                    Math.abs(mapInfo.exitTiles[i][j + 1] - hero.tileY) <= 2)
                    return placeNames[i];
        }
        return null;
    }
	
	/**
	 * Labels each map NPC within Manhattan distance 2 of the hero, 30 pixels above its screen
	 * position, drawing a black copy one pixel down and right under the white text.
	 */
	public final void drawActorLabels(Graphics g, int scrollX, int scrollY)
    {
        for (int i = 0; i < npcs.length; i++)
        {
            int dist = Math.abs(npcs[i].tileX - hero.tileX) + Math.abs(npcs[i].tileY - hero.tileY);
            if(dist < 3)
            {
            	 g.setColor(0);
                 g.drawString(npcs[i].name, (npcs[i].posX - scrollX) + 1, ((npcs[i].posY - scrollY) - 30) + 1, (Graphics.HCENTER | Graphics.BOTTOM));
                 g.setColor(0xffffff);
                 g.drawString(npcs[i].name, npcs[i].posX - scrollX, (npcs[i].posY - scrollY) - 30, (Graphics.HCENTER | Graphics.BOTTOM));
            }
        }
    }
	
	/**
	 * Shows the map's own name sliding down from above the screen, from boxStartY = -boxHeight to
	 * 0. captionActive is false, so phase 2 ends by itself after 3 seconds. Does nothing when the
	 * map has no name.
	 */
	public final void showPlaceCaption()
    {
        if (mapInfo.name != null)
        {
        	caption = mapInfo.name;
            captionShown = true;
            int[] metrics = UiRenderer.measureWrappedText(caption, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 0, 176);
            boxWidth = metrics[0] + 10;
            boxHeight = metrics[1] + 4;
            phaseStartTime = System.currentTimeMillis();
            phase = 1;
            boxX = (176 - boxWidth) / 2;
            boxStartY = -boxHeight;
            boxEndY = 0;
            textX = boxX;
            textY = boxStartY;
            captionActive = false;
        }
    }
}
