/*
 * Runs the campaign layer of the game as a state machine keyed by screenState. render() and
 * handleKey() each switch on that value and hand off to a render or key method, and both sides
 * share the dialog flags (dialogOpen, confirmOpen, dialogChoice), the cursor fields and the
 * message strings, so a key method prepares what the next frame draws. The eight factions in
 * MainCanvas.factions serve as both cities and players, indexed 0 to 7. Owner 0 marks the player's
 * cities, and every other faction is set to owner 1 and driven by runEnemyTurn during the timed
 * enemy phase that renderEnemyTurn advances on each frame. closeDialog is the common exit of most
 * dialogs and often carries out the confirmed action, such as a formation change, a general
 * transfer or the start of a battle, which prepareBattle sets up before MainCanvas.gameState is
 * switched.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance state is shared across all screens. Fields such as messageText, selectedSlot and
 * currentRegion change meaning with screenState, so a change to one screen must check what the
 * other screens leave in them.
 */
public class CityView{
	/**
	 * Byte constants named after numbers. The menu and state code below uses plain literals with
	 * many of the same values (2, 3, 4, 8, 9, 11, 12, 13, 14, 17, 22, 25) for menuCommand and
	 * screenState.
	 */
	public final byte commandZero=0,commandThree=3,
			commandSeventeen=17,commandTwentyTwo=22,commandEleven=11,commandFour=4,
			commandTwo=2,commandEight=8,commandNine=9,commandTwelve=12,commandThirteen=13,
			commandFourteen=14,commandTwentyFour=24,
			commandTwentyFive=25,commandTwentySix=26,
			commandEighteen=18,commandNineteen=19,
			commandTwentySeven=27,commandFifteen=15;
	public static final byte commandOne=1,commandFive=5,commandSix=6;
 
	/**
	 * Tech counters run from 0 to 1000. A branch's second tier opens at 500 and its third at 1000,
	 * and the literals 500 and 1000 in renderResearch, raiseTech, updateTechLevel and
	 * nextAvailableTroop carry the same thresholds.
	 */
	public static final int HALF_PROGRESS=500,FULL_PROGRESS=1000;
	/**
	 * MAX_SQUAD caps how many generals keyDispatch and keyDefend let the player mark, and how many
	 * enemy generals prepareBattle creates.
	 */
	public static final byte MAX_LEVEL=10,MAX_SQUAD=5; 
	private Graphics graphics;
	private DirectGraphics directGraphics;
	private final byte firstIndex=1,secondIndex=2;
	public String[]
			surnames={ "\u8428","\u65af","\u66fc","\u7a46","\u5e0c","\u5fb7","\u5361","\u83b1","\u8bfa","\u9c81"},
			givenNames={"\u6258","\u963f","\u57fa","\u5947","\u83b1","\u76ae","\u8bfa","\u624e","\u7406","\u5e03"};
	
	/**
	 * Indexed by faction, which is also the city and map region number 0 to 7. The same index
	 * reads MainCanvas.factions, the mapView origins and neighborIds.
	 */
	public static final String[] factionNames={"\u6492\u7279","\u585e\u5c14","\u5742\u6ce2","\u606c\u666f","\u7279\u5c14","\u5fb7\u66fc","\u5e0c\u83b1","\u56e0\u683c"};
	/**
	 * Colours paired by index with factionNames when initWorld builds each Army.
	 */
	private int[] factionColors={ -9678073, -1517264, -4570715, -4994596, -2184431, -14256971, -13733597, -5093598};
	/**
	 * selectedSlot is the highlighted row in the research and system menus (0 to 3). In assign
	 * mode of the formation screen it is the field being edited: 0 for troop type, 1 for troop
	 * count. selectedTroop is the troop type shown there, an index 0 to 11 into costPerTroop and
	 * Unit.UNIT_NAMES.
	 */
	private byte selectedSlot=0,selectedTroop=0;
	/**
	 * Working values of the formation screen, kept until closeDialog commits them in state 22 or
	 * the back key clears them. costTotal is the price so far, addedTroops the troops being added
	 * (in release mode, the count the general keeps), and remainingTroops the pool still
	 * unassigned.
	 */
	private int costTotal=0,remainingTroops=0,addedTroops=0;
	/**
	 * Price per 100 troops of each of the twelve troop types. A type index is branch*3 plus tier,
	 * so entries 0, 3, 6 and 9 are the base tiers of the four branches.
	 */
	private int []costPerTroop={ 100,200,250,100,150,200,200,250,300,100,150,200};
	private String[] listHeaders={"\u6b66\u5c06  \u80fd\u529b  \u5175\u79cd  \u5175\u529b"};
	private String hintText="\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u5176\u4ed6\u6b66\u5c06";
	
	/**
	 * Tier names per branch 0 to 3. baseTierNames labels the research rows, and topTierNames fills
	 * the message when a branch is already at 1000.
	 */
	private String []
	baseTierNames={"\u6b65\u5175","\u67aa\u5175","\u9a91\u5175","\u5f13\u5175"},
	midTierNames={"\u91cd\u6b65\u5175","\u957f\u67aa\u5175","\u8f7b\u9a91\u5175","\u957f\u5f13\u5175"},
	topTierNames={"\u88c5\u7532\u6b65\u5175","\u91cd\u67aa\u5175","\u91cd\u9a91\u5175","\u5f29\u5175"};
	
	/**
	 * hireLines, attackLines and dismissLines are read with the same random index as hireLineEnds,
	 * attackLineEnds and dismissTexts, so each pair of arrays must stay the same length and in
	 * step.
	 */
	public String[] hireLines={"\u613f\u610f\u4e3a\u60a8\u6548\u529b","\u82f1\u660e\u7684\u9009\u62e9","\u7b49\u7684\u5c31\u662f\u8fd9"};
	private String[] hireLineEnds={"","","\u4e00\u5929"};
	/**
	 * One of these is picked when an enemy march reaches the player's city.
	 */
	public String[] enemyTaunts={"\u4f60\u4e5f\u6562\u6765\uff1f","\u6709\u4eba\u8fdb\u653b\u4e86","\u4fdd\u536b\u56fd\u5bb6"};
	public String[] attackLines={"\u590d\u56fd\u7684\u65f6\u5019","\u517b\u5175\u5343\u65e5","\u52c7\u5f80\u76f4\u524d"};
	private String[] attackLineEnds={"\u5230\u4e86","\u7528\u5175\u4e00\u65f6",""};
	private String[] dismissLines={"\u5931\u53bb\u6211\u662f\u4f60\u7684","\u6211\u8fd8\u5f97\u53bb\u5386\u7ec3","\u5929\u4e0b\u7684\u4f2f\u4e50\u90fd"};
	private String[] dismissTexts={"\u9519\u8bef","","\u5728\u54ea\u554a"};
	/**
	 * Adjacency lists by city. isNeighbor searches only the row of its first argument, and the
	 * move screen uses currentRegion as a position within neighborIds[currentCity], not as a city
	 * number.
	 */
	private byte[][] neighborIds={ {1,2,5,6},{0,2,3,4,5},{0,1,3},{1,2,4},{1,3,5,6},{0,1,4,6},{0,5,7,4},{6} };
	
	/**
	 * Per troop type stats, indexed like costPerTroop. prepareBattle copies them into each general
	 * before a battle.
	 */
	public byte[] attackLevels={5,5,6,5,5,6,5,5,6,3,4,5};
	public byte[] defenseLevels={3,4,5,2,3,4,2,3,4,1,1,2};
	public byte[] moveRanges={4,4,4,5,5,5,6,7,6,4,4,4};
	private int screenWidth,screenHeight;
	/**
	 * 0 selects the first of the two dialog options and 1 the second. drawYesNo highlights
	 * whichever is chosen, and most confirm handlers act only on 0.
	 */
	private byte dialogChoice; 
	/**
	 * Destination of the march marker. mapX and mapY below hold its current position, which
	 * moveMarker moves toward this point.
	 */
	private int destX,destY;
	
	private int mapX,mapY;
	/**
	 * Map cursor. On the region, city choice and scout screens it is a city number 0 to 7; on the
	 * move screen it is a position in neighborIds[currentCity]. -1 means none, and several entry
	 * paths pre-increment it, so it must be -1 beforehand for them to start on their first entry.
	 */
	private byte currentRegion=-1;
	/**
	 * The player's starting city, chosen on the region screen. renderEnemyTurn returns the map
	 * selection to it and shows its name when the enemy phase ends.
	 */
	public static byte selectedRegion;
	/**
	 * Screen to restore when the system menu is left, stored before screenState becomes 26.
	 * Several actions also write result codes into it (doConscript 0 to 3, doDevelop 2, doLoyalty
	 * 18), and keySystemMenu saves only when it is not 0.
	 */
	public static byte returnMode;
	/**
	 * Action run by fire on the city menu. 17 marks a row header, which the action switch does not
	 * handle, and 25 opens the end turn card.
	 */
	public byte menuCommand; 
	
	/**
	 * Labels of the five city menu rows drawn by renderRegionDetail. A collapsed row keeps only
	 * its first two characters. The row being browsed has its item names appended, and moving away
	 * cuts it back with substring(0,2). internalMenu starts expanded because menuDepth starts on
	 * row 1.
	 */
	private String internalMenu="\u5185\u653f \u5f00\u53d1 \u65bd\u820d \u7814\u7a76",endTurnLabel="\u7ed3\u675f\u56de\u5408",militaryLabel="\u519b\u4e8b",personnelLabel="\u4eba\u4e8b",intelLabel="\u60c5\u62a5";
	/**
	 * Drawn in red under the current item by drawMenuHighlight. It must match the text at that
	 * position of the expanded row so the black row text lands on it.
	 */
	public String currentLabel="\u5185\u653f";
	/**
	 * Lines of the current dialog. Renderers skip messageSubtext and detailMessage when they are
	 * null, and closeDialog clears them.
	 */
	private String messageText,messageSubtext,detailMessage;
	/**
	 * Dialog and mode flags shared by render and key methods. dialogOpen shows the card dialog and
	 * confirmOpen adds the two options. dismissMode and generalsFull steer the dismiss and hire
	 * screens, assignMode and upgradePending the formation and research screens, marchingActive
	 * animates the marker, and scoutMode shows a report.
	 */
	private boolean confirmOpen=false,dialogOpen=false,dismissMode=false,upgradePending=false,assignMode=false,generalsFull=false,marchingActive=false,scoutMode=false;
	/**
	 * Set once the star key (42) asks to confirm the marked generals on the dispatch and defense
	 * lists.
	 */
	private boolean selectMode=false;
	private MapView mapView=null;
	/**
	 * Faction on the other side of the current march or battle, -1 when there is none.
	 * runEnemyTurn sets it for an attack on the player and keyMove for a player attack, and
	 * prepareBattle reads it before the battle starts.
	 */
	private byte attackTarget=-1;
	/**
	 * Time of the last faction turn in the enemy phase. 0 means no phase is running, and
	 * renderEnemyTurn, keyEnemyTurn and closeDialog branch on that.
	 */
	private long lastTickTime=0;
	/**
	 * assignSubMode is 0 when adding troops or changing type and 1 when releasing troops.
	 * cursorIndex is a 1-based row in the general lists, so units are read with cursorIndex-1.
	 * attackResult records what the march on the move screen found: 0 nothing, 1 no room, 2
	 * transfer, 3 attack.
	 */
	private byte assignSubMode=0,cursorIndex=1,attackResult=0;
	/**
	 * Next faction that renderEnemyTurn examines; 0 between phases.
	 */
	private byte enemyTurnIndex=0;
	/**
	 * City whose faction the screens show and change. keySystemMenu and renderSystemMenu treat -1
	 * as no city chosen yet.
	 */
	public static byte currentCity;
	/**
	 * City shown in the scout report. keyCitySelect also uses it to hold the chosen city.
	 */
	private byte scoutedRegion=0;
	/**
	 * General drawn on dialog cards when no unit of the city is used. keyCitySelect renames it
	 * after the city that was chosen.
	 */
	public static Unit defaultGeneral;
	/**
	 * pendingGeneral is the candidate created by searchGeneral, held until he is hired or
	 * closeDialog drops him. popupGeneral is the general on the current dialog card, filled lazily
	 * by choosePopupGeneral and cleared when a dialog closes, so the next dialog picks again.
	 */
	private Unit pendingGeneral,popupGeneral;
	private final  byte stepOne=1,stepTwo=2;
	/**
	 * Selects the screen for render and handleKey: 0 region choice, 1 city menu, 2, 3 and 8
	 * message over the city, 4 research, 5 enemy phase, 6 city choice, 9 dispatch, 11 hire, 12
	 * dismiss, 13 general detail, 14 scout, 15 move, 22 formation, 25 end turn, 26 system menu, 27
	 * defense.
	 */
	public  byte screenState;
	/**
	 * marchImage is the map marker and is loaded when a march begins. cityImage supplies the icons
	 * of the city screens and is dropped on map screens. soldierImage is loaded for the research
	 * screen.
	 */
	public Image marchImage,cityImage,soldierImage;

	/**
	 * menuDepth is the highlighted city menu row, 1 to 5, and menuIndex the item within that row.
	 * drawMenuHighlight turns the pair into a screen position.
	 */
	public byte menuDepth,menuIndex;
	private String actionLossText="\u884c\u52a8\u529b\u51cf\u5c11",noActionsText="\u6ca1\u6709\u884c\u52a8\u529b";
	/**
	 * Shows the welcome card on the city menu after the starting city is chosen, until the next
	 * fire press.
	 */
	private boolean welcomePending=false;
	
/**
 * Keeps both graphics contexts and the screen size, resets the static menu state and loads the
 * city icons. A map screen also needs mapView from initWorld or openRegionMap before it is drawn.
 */
public CityView (DirectGraphics dg,Graphics g,int width,int height){
	this.directGraphics=dg;
	this.graphics=g;
	this.screenWidth=width;
	this.screenHeight=height;	
	// returnMode and currentCity are static, so constructing a CityView resets values that other
	// code shares.
	this.returnMode=0;
	this.menuCommand=0;	
	this.menuDepth=0;
	this.menuIndex=0;
	this.currentCity=0;
	 // Rows are numbered from 1, so this puts the highlight on the first row. drawMenuHighlight
	 // uses menuDepth-1 and would draw above the menu at 0.
	 ++menuDepth; 
	loadCityImage();
}

/**
 * Gives the region screen a fresh map with city 0 selected.
 */
public void openRegionMap(){
	this.mapView=new MapView(this.directGraphics,this.graphics);
	this.currentRegion=0;
	this.mapView.setSelection(this.currentRegion);
}
/**
 * Builds the eight factions with starting gold and an empty unit list, then opens the region
 * screen. currentRegion is pre-incremented, so from its initial -1 the selection starts on city 0.
 */
public void initWorld(){
		this.defaultGeneral=new Unit("\u6b66\u5c06",(byte)1);
		this.mapView=new MapView(this.directGraphics,this.graphics);
		  for(byte a=0;a<8;a++){
			  MainCanvas.factions[a]=new Army(factionNames[a],factionColors[a]);
			  // 2500 is also the least gold runEnemyTurn requires before a faction may attack.
			  MainCanvas.factions[a].gold=2500;
			  MainCanvas.factions[a].units=new Vector();
			  // type stores the faction index. Hired and enemy generals take it as their
			  // formation, and drawSoldier receives it on the research screen.
			  MainCanvas.factions[a].type=a;
		  }
		  currentRegion++;
		  selectedRegion=currentRegion;
		  mapView.setSelection(this.currentRegion);
		  messageText=factionNames[currentRegion];
		 screenState=0;
	  } 
		/**
		 * Opens the city menu for the given city. menuDepth is incremented here, so the caller
		 * must leave it one below the row to highlight.
		 */
		public void enterCity(byte city){
		    screenState=1;
		     ++menuDepth;
		     currentCity=city;
		  }
public void render(){		
	// mapColor is used as the background colour of the current city.
	this.fillRectColored(MainCanvas.factions[currentCity].mapColor,0,0,this.screenWidth,this.screenHeight);	
	// States 2, 3 and 8 share one message view, and 9 and 27 share the general list. States
	// without a case show only the background.
	switch (screenState) {
	case 0: renderRegionSelect();
		break;
	case 1: renderCityMenu(); 
		break;
	case 2:
	case 3:
	case 8: renderCityInfo();
	break;
	case 4: renderResearch();
	break;
	case 5: renderEnemyTurn();
	break;
	case 6: {
		drawMapFrame((byte)2);
		// Map screens draw text twice: drawOutlinedText lays red copies one pixel off each side,
		// then the same string is drawn in yellow on top to give an outline.
		drawOutlinedText("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u5176\u4ed6\u57ce\u5e02",5,5);		
		drawOutlinedText(factionNames[currentRegion],120+8,160+22);
		graphics.setColor(0xFFE8D930);		
		graphics.drawString("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u5176\u4ed6\u57ce\u5e02",5,5,20);
		graphics.drawString(factionNames[currentRegion],120+8,160+22,20);		
		// Shows the message closeDialog leaves when a battle is lost, or when a march wins without
		// a fight.
		if (dialogOpen) {			
			MainCanvas.drawUnitCard(16,72,popupGeneral);
			drawText(messageText,60,90);
		}
		break; }
	case 9:
	case 27: renderDispatch();
		break;
	case 11: renderRecruitGeneral();
		break;
	case 12: renderDismiss();
		break;
	case 13: renderGeneralDetail();
		break;
	case 14: renderScout();
		break;
	case 15: renderMoveMenu();
		break;
	case 22: renderGeneralConfig();
		break;
	case 25: renderEndTurn();
		break;
	case 26: renderSystemMenu();
		break;

	}
	
}
/**
 * Map with the name of the highlighted city and, once fire is pressed, a card asking to confirm it
 * as the starting city.
 */
private void renderRegionSelect() {
	drawMapFrame((byte)2);
	drawOutlinedText("\u5341\u5b57\u952e\u9009\u62e9\u57ce\u5e02",8+2,5);
	drawOutlinedText(messageText,120+8,160+22);	
	graphics.setColor(0xFFE8D930);
	graphics.drawString("\u5341\u5b57\u952e\u9009\u62e9\u57ce\u5e02",8+2,5,20);
	graphics.drawString(messageText,120+8,160+22,20);
	if (confirmOpen) {
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawYesNo(88,110);
		drawText("\u786e    \u5b9a",84,90);
		drawText("\u662f  \u5426",88,110);
	}
}
private void renderCityMenu(){
	// The red highlight is drawn before renderRegionDetail so that the black row labels land on
	// top of it.
	if (!(currentLabel==null)){
		drawMenuHighlight(currentLabel);
		}
	this.renderRegionDetail(this.currentCity,
			this.internalMenu,this.militaryLabel,this.personnelLabel,
			this.intelLabel,this.endTurnLabel
			);  
	if (welcomePending) { 
			MainCanvas.drawUnitCard(16,72,defaultGeneral);
		    drawText("\u4eba\u6c11\u7684\u5e0c\u671b\u5c31",60,84);
		    drawText("\u6258\u4ed8\u7ed9\u4f60\u4e86\uff0c",60,102);
		    drawText("\u52a0\u6cb9\uff01",60,120); 
		    
	}
	      drawBorder();
}
private void renderCityInfo() {	
	this.renderRegionDetail(
	this.currentCity,this.internalMenu,
	this.militaryLabel,this.personnelLabel,this.intelLabel,this.endTurnLabel
	);
	this.drawBorder();
	 
	MainCanvas.drawUnitCard(16,72, popupGeneral);
	
	// Lines move with the number of texts. With only messageText it sits at y 98. With
	// messageSubtext as well they sit at 100 and 118. With all three set textY becomes 84, so the
	// lines fall at 84, 102 and 120.
	int textY=98;
	if (messageSubtext!=null) {
		textY=100;
		if (detailMessage!=null) {
			textY=84;
			drawText(detailMessage,60,120);
		}
		drawText(messageSubtext,60,textY+18);
	}
	drawText(messageText,60,textY);
 
}
private void renderResearch() {	
	// One row per branch, 44 pixels apart, showing the tiers reached and a progress bar.
	drawBorder();
	drawOutlinedText(this.baseTierNames[selectedSlot],10,selectedSlot*44+28);
	for (byte a=0;a<4;a++) {
		graphics.setColor(0xff000000);
		graphics.drawString(this.baseTierNames[a],10,a*44+28,20);  
		// Types a*3, a*3+1 and a*3+2 are the three tiers of branch a. The second and third sprites
		// appear as each threshold is passed.
		MainCanvas.drawSoldier(graphics,soldierImage,a*3,50,a*44+23,a*44+23,MainCanvas.factions[currentCity].type);
		if (MainCanvas.factions[currentCity].getCounter(a)>=500)
			MainCanvas.drawSoldier(graphics,soldierImage,a*3+1,76,a*44+23,a*44+23,MainCanvas.factions[currentCity].type);
		if (MainCanvas.factions[currentCity].getCounter(a)>=1000)
			MainCanvas.drawSoldier(graphics,soldierImage,a*3+2,101,a*44+23,a*44+23,MainCanvas.factions[currentCity].type);
		graphics.setColor(0xffff0000);
		// A 72 pixel red track with a green line counter*72/1000 pixels long over it. A counter of
		// 500 gives 36.
		graphics.fillRect(50,45+a*44,72,3);
		graphics.setColor(0xff00ff00);
		graphics.fillRect(50,46+a*44, MainCanvas.factions[currentCity].getCounter(a)*72 / 1000,1);
		}
	if (dialogOpen) {		
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawText(messageText,60,84); 
		drawText(messageSubtext,60,102);
		if (detailMessage!=null){
			drawText(detailMessage,60,120);
		}
	}
	
}

private void renderGeneralConfig() {
	// Outside assign mode this is the general list with a two-option card. In assign mode, sub
	// mode 0 edits troop type and count and sub mode 1 edits the count to keep.
	if (!assignMode) {
		renderGeneralList(currentCity,cursorIndex);		
		graphics.drawString(this.hintText,4,186,20); 
		if (confirmOpen) {
			MainCanvas.drawUnitCard(16,72,popupGeneral);
			// dialogChoice 0 outlines the first option at x 62 and 1 the second at x 104, under
			// the label line drawn next.
			if (dialogChoice==0)				
				drawOutlinedText("\u914d\u7f6e",62,98);
			else
				drawOutlinedText("\u89e3\u9664",104,98);
			drawText("\u914d\u7f6e  \u89e3\u9664 ",62,98);
		}
	} else {
		switch (assignSubMode) { 
		case 0: {
			// The field being edited is outlined in red before its label is drawn in black over
			// it.
			switch (selectedSlot) {
			case 0: drawOutlinedText("\u914d\u7f6e\u5175\u79cd",10,44);
				break;
			case 1: drawOutlinedText("\u6240\u5c5e\u5175\u529b",10,73);
				break;
	 		}	 		
	 		drawText(Unit.UNIT_NAMES[selectedTroop],96,44); 
			drawText("\u6b66\u5c06: "+MainCanvas.factions[currentCity].getUnit(cursorIndex-1).title,10,15);
			drawText("\u80fd\u529b: "+MainCanvas.factions[currentCity].getUnit(cursorIndex-1).ability,86,15);
			// Arrow sprites either side of the troop type; the second of each pair is rotated 270
			// degrees against 90 for the first.
			MainCanvas.drawSprite(graphics,cityImage,85,48,0,85,10,7,20,false,false,true,90);
			MainCanvas.drawSprite(graphics,cityImage,132,48,5,0,10,7,20,false,false,true,270);
			
			drawText("\u914d\u7f6e\u5175\u79cd:  ",10,44);
			drawText("\u6240\u5c5e\u5175\u529b:  ",10,73);
			
			MainCanvas.drawSprite(graphics,cityImage,85,78,0,85,10,7,20,false,false,true,90);
			MainCanvas.drawSprite(graphics,cityImage,132,78,5,0,10,7,20,false,false,true,270);
			drawText(String.valueOf(MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops),98,73);
			drawText("\u6240\u9700\u91d1\u94b1:    "+costTotal,10,102);
			drawText("\u5269\u4f59\u5175\u529b:    "+remainingTroops,10,131);
			// Shows food less costTotal, the amount that would remain once closeDialog deducts the
			// cost.
			drawText("\u5269\u4f59\u91d1\u94b1:    "+String.valueOf(MainCanvas.factions[currentCity].food-costTotal),10,160);
			if (dialogOpen) {
				MainCanvas.drawUnitCard(16,72,popupGeneral);
				if (confirmOpen) {
					drawYesNo(88,110); 
					drawText(messageText,84,90);
					drawText(messageSubtext,88,110);
					
				}
				else
					drawText(messageText,60,90);
			}
			break;
		}
		case 1: {
			// Release mode shows only the count to keep (addedTroops, preset to the general's
			// value) and the pool beside it.
			drawText("\u6b66\u5c06: "+MainCanvas.factions[currentCity].getUnit(cursorIndex-1).title,10,15);
			drawText("\u80fd\u529b: "+MainCanvas.factions[currentCity].getUnit(cursorIndex-1).ability,86,15); 
			
			drawOutlinedText("\u6240\u5c5e\u5175\u529b",10,47);
			drawText("\u6240\u5c5e\u5175\u529b:  ",10,47);
			MainCanvas.drawSprite(graphics,cityImage,85,51,0,85,10,7,20,false,false,true,90);
			MainCanvas.drawSprite(graphics,cityImage,130,51,5,0,10,7,20,false,false,true,270);
			
			drawText(String.valueOf(addedTroops),95,46);
			drawText("\u73b0\u6709\u5175\u529b:    "+remainingTroops,10,81);
			
			if (dialogOpen) {				
				MainCanvas.drawUnitCard(16,72,popupGeneral);
				if (confirmOpen) {
					drawYesNo(88,110);
					drawText(messageText,84,90);
					drawText(messageSubtext,88,110);
				}
			}
			break;
		}
		}
	}
	drawBorder();

}
 
private void renderDispatch() {
	// Marked generals get a filled bar behind their row, and the list is drawn over the bars.
	graphics.setColor(0xffffffff);
	drawBorder();	
	graphics.drawString("\u4e0a\u4e0b\u952e\u9009\u62e9\uff0c*\u952e\u786e\u8ba4",8,186,20);
	// Rows scroll once the cursor passes row 8. With cursorIndex 10 the first row shown is unit 2,
	// and units 2 to 9 fill rows 1 to 8.
	int start=cursorIndex>8?cursorIndex-8:0;	
	
	byte count;
	// The count is capped at the eight rows the screen shows.
	if (MainCanvas.factions[currentCity].updateUnitCount()>8){
		count=8;
	} else{
		count=MainCanvas.factions[currentCity].updateUnitCount();
	}		
	for (int row=start;row<count+start;row++){
		if (MainCanvas.factions[currentCity].getUnit(row).dispatched){
			// Row positions match renderGeneralList: screen row r sits at y 12+19*r.
			graphics.fillRect(7,12+(1+row-start)*19,161,16);
		}
		} 
	
	renderGeneralList(currentCity,cursorIndex);
	// dialogOpen here means the MAX_SQUAD limit was hit; selectMode means the star key was
	// pressed.
	if (dialogOpen){
		MainCanvas.drawUnitCard(16,72, popupGeneral );
		drawText("\u53ea\u80fd\u9009\u62e95\u4eba",60,98);	
	}
	if (selectMode){
		MainCanvas.drawUnitCard(16,72, popupGeneral);		 
		if (MainCanvas.factions[currentCity].selectedCount==0)
			drawText("\u672a\u9009\u62e9\u6b66\u5c06",60,98);
		else
			if (confirmOpen){
				drawYesNo(88,110);
				drawText("\u786e    \u5b9a",84,90);
				drawText("\u662f  \u5426",88,110);
			}
			
	}
	 
	}	
private void renderRecruitGeneral() {
	// In state 11 renderGeneralList skips the faction list and shows only pendingGeneral, so city
	// -1 is never read.
	this.renderGeneralList(-1,0);
	drawBorder();
	MainCanvas.drawUnitCard(16,72,popupGeneral);
	// generalsFull asks whether to dismiss a general to make room. Otherwise the card asks whether
	// to hire the candidate that was found.
	if (generalsFull) {
		drawYesNo(84,131);
		drawText("\u6b66\u5c06\u5df2\u6ee1",70,77);
		drawText("\u5982\u96c7\u4f63",78,95);
		drawText("\u9700\u89e3\u96c7\u6b66\u5c06",62,113);
		drawText("\u662f  \u5426",84,131);
	}	else {
		drawYesNo(74,131);
		drawText(actionLossText,60,77);
		drawText("\u627e\u5230\u6b66\u5c06",68,95);
		drawText("\u662f\u5426\u767b\u9646",68,113);
		 	drawText("\u662f  \u5426",74,131);
	}
}

private void renderDismiss() {
	drawBorder();
	renderGeneralList(currentCity,cursorIndex);
	graphics.drawString(this.hintText,4,186,20);
	if (confirmOpen) {		
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawYesNo(88,110);
		drawText(messageText,76,90);
		drawText("\u662f  \u5426",88,110);
	}
	 
	if (dialogOpen) {		
		
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawText(messageText,60,84);
		if (messageSubtext!=null)
			drawText(messageSubtext,60,102);
	}
}

private void renderGeneralDetail() {
	// Shows the detail card of the general at the cursor when fire has opened it; otherwise shows
	// the list.
	if (dialogOpen) {
		for (int i=0;i<11;i++) {
			MainCanvas.drawSprite(graphics,MainCanvas.borderImage,4+i*16,73,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
			MainCanvas.drawSprite(graphics,MainCanvas.borderImage,4+i*16,170,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
		}
		Unit general=MainCanvas.factions[currentCity].getUnit(cursorIndex-1);
		graphics.setColor(0xff000000);
		MainCanvas.drawUnitIcon(general,14,29,0);
		graphics.drawString(hintText,6,181,20);
		graphics.drawString("\u59d3\u540d: "+general.title,59,22,20);
		graphics.drawString("\u5b98\u8854: "+MainCanvas.rankNames[general.officerRank],59,44,20);
		graphics.drawString("\u80fd\u529b: "+general.ability,10,82,20);
		graphics.drawString("\u5175\u79cd: "+general.getUnitName(),10,104,20);
		graphics.drawString("\u5175\u529b: "+general.value,10,126,20);
		graphics.drawString("\u6740\u654c\u6570: "+general.kills,10,148,20);
	} else {
		renderGeneralList(currentCity,cursorIndex);
		graphics.drawString(hintText,4,186,20);
	}
	drawBorder();
}

private void renderScout() {
	// scoutMode shows the report for scoutedRegion over that city's colour, replacing the
	// background render drew. Otherwise the map is shown for picking a city.
	if (scoutMode) {
		fillRectColored(MainCanvas.factions[currentRegion].mapColor,0,0,screenWidth,screenHeight);
		renderScoutReport(scoutedRegion);
		drawBorder();
	} else {
		drawMapFrame((byte)2);
		drawOutlinedText("\u9009\u62e9\u4fa6\u5bdf\u57ce\u5e02: "+messageText,10,5);
		graphics.setColor(0xFFE8D930);
		graphics.drawString("\u9009\u62e9\u4fa6\u5bdf\u57ce\u5e02: "+messageText,10,5,20);
	}
}

private void renderMoveMenu() {
	drawMapFrame((byte)2);
	// moveMarker advances the marker on each frame while marchingActive, and the marker is drawn
	// at mapX, mapY. The arrival dialog shows the messageSubtext and detailMessage set by
	// moveMarker.
	if (marchingActive) {
		moveMarker();
	}
	directGraphics.drawImage(marchImage,mapX,mapY,0,0);
	if (dialogOpen) {
		// choosePopupGeneral runs here as well as after keys, because moveMarker opens this dialog
		// during rendering.
		choosePopupGeneral();
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawText(messageSubtext,60,100);
		if (detailMessage!=null) {
			drawText(detailMessage,60,118);
		}
	}
	if (confirmOpen) {
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawYesNo(88,110);
		drawText("\u786e    \u5b9a",84,90);
		drawText("\u662f  \u5426",88,110);
	}
	drawOutlinedText("\u9009\u62e9\u79fb\u52a8: "+messageText,10,5);
	graphics.setColor(0xFFE8D930);
	graphics.drawString("\u9009\u62e9\u79fb\u52a8: "+messageText,10,5,20);
}

private void renderEndTurn() {
	drawMenuHighlight(currentLabel);
	renderRegionDetail(currentCity,internalMenu,militaryLabel,personnelLabel,intelLabel,endTurnLabel);
	drawBorder();
	if (dialogOpen) {
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawYesNo(68,110);
		drawText("\u7ed3\u675f\u56de\u5408",60,90);
		drawText("\u662f  \u5426",68,110);
	}
}

private void renderSystemMenu() {
	// currentCity -1 means no city is chosen yet, so a plain yellow background replaces the city
	// colour.
	if (currentCity==-1) {
		graphics.setColor(0xFFE8D930);
		graphics.fillRect(0,0,screenWidth,screenHeight);
		graphics.setColor(0xff000000);
	}
	drawBorder();
	// Rows are 44 pixels apart from y 31. The selected row is outlined in red first.
	drawOutlinedText(MainCanvas.saveMenuItems[selectedSlot],56,selectedSlot*44+31);
	graphics.setColor(0xff000000);
	for (int i=0;i<4;i++) {
		graphics.drawString(MainCanvas.saveMenuItems[i],56,31+i*44,20);
	}
	if (dialogOpen) {
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawText(messageText,60,94);
	}
}

private void renderEnemyTurn() {
	drawMapFrame((byte)2);
	graphics.setColor(0xffffffff);
	// While no attack is under way, the tax notice and the return question are shown here. The
	// ticking below sits in the else branch, so an open dialog, such as the tax notice from
	// keyEndTurn, holds the phase until it is closed.
	if (dialogOpen && attackTarget==-1) {
		MainCanvas.drawUnitCard(16,72,popupGeneral);
		drawText(messageText,60,90);
		if (detailMessage!=null) {
			drawText(detailMessage,72,110);
		}
		if (confirmOpen) {
			drawYesNo(68,110);
			drawText(messageSubtext,68,110);
		}
	} else {
		if (enemyTurnIndex!=0) {
			drawOutlinedText("\u654c\u4eba\u56de\u5408",10,5);
			drawOutlinedText(factionNames[enemyTurnIndex-1],128,182);
			graphics.setColor(0xFFE8D930);
			graphics.drawString("\u654c\u4eba\u56de\u5408",10,5,20);
			graphics.drawString(factionNames[enemyTurnIndex-1],128,182,20);
		}
		// each enemy faction takes its turn one second after the previous one
		if (lastTickTime!=0L && System.currentTimeMillis()-lastTickTime>1000L) {
			byte faction;
			// Runs at most one enemy faction per call and then returns, so the one-second gap
			// falls between factions. enemyTurnIndex is the next faction to examine, which is why
			// the banner shows enemyTurnIndex-1. Factions with owner 0 belong to the player
			// and are skipped.
			for (faction=enemyTurnIndex;faction<8;faction++) {
				if (MainCanvas.factions[faction].owner!=0) {
					runEnemyTurn(faction);
					mapView.setSelection(faction);
					enemyTurnIndex=(byte)(faction+1);
					lastTickTime=System.currentTimeMillis();
					return;
				}
			}
			// Reached when no faction from enemyTurnIndex on had an owner other than 0. The phase
			// ends and the selection returns to the player's city.
			if (faction==8) {
				mapView.setSelection(selectedRegion);
				lastTickTime=0L;
				enemyTurnIndex=0;
			}
		}
		// lastTickTime 0 with no attack means the phase is over, so the player's turn banner is
		// shown and fire can offer to return to the city.
		if (lastTickTime==0L && attackTarget==-1) {
			drawOutlinedText("\u672c\u65b9\u56de\u5408",10,5);
			drawOutlinedText(factionNames[selectedRegion],128,182);
			graphics.setColor(0xFFE8D930);
			graphics.drawString("\u672c\u65b9\u56de\u5408",10,5,20);
			graphics.drawString(factionNames[selectedRegion],128,182,20);
		}
		// An enemy march starts moving only after the phase ends. When it arrives, moveMarker
		// opens the dialog with a taunt in messageText.
		if (attackTarget!=-1 && lastTickTime==0L) {
			if (marchingActive) {
				moveMarker();
			}
			directGraphics.drawImage(marchImage,mapX,mapY,0,0);
			if (mapX==destX && mapY==destY) {
				graphics.drawString("\u906d\u5230"+MainCanvas.factions[attackTarget].name+"\u56fd\u653b\u51fb",10,5,20);
				if (dialogOpen) {
					choosePopupGeneral();
					MainCanvas.drawUnitCard(16,72,popupGeneral);
					drawText(messageText,60,98);
				}
			}
		}
	}
}

private void runEnemyTurn(byte faction) {
	// The current city's monthPhase serves as the shared month counter, since keyEndTurn changes
	// every faction's phase together. At 3 a new month has begun, and the faction's food rises by
	// supplies*morale/100; for example, 200*80/100 = 160.
	if (MainCanvas.factions[currentCity].monthPhase==3 && MainCanvas.factions[faction].owner==1) {
		MainCanvas.factions[faction].addFood(MainCanvas.factions[faction].supplies*MainCanvas.factions[faction].morale/100);
	}
	for (byte step=0;step<3;step++) {
		// Each of the three steps picks one of five actions: 0 develop, or conscript if develop
		// returns -1; 1 loyalty, or one more unit if loyalty returns -1; 2 conscript; 3 one more
		// unit; 4 research. Enemy conscription passes 75, while the player's passes 150.
		switch (MainCanvas.randomInt(5,true)) {
		case 0:
			if (develop(faction,true)==-1) {
				conscript(faction,true,75);
			}
			break;
		case 1:
			// The != test keeps unitCount from passing Army.MAX_UNITS because it only ever grows
			// by one here.
			if (improveLoyalty(faction,true)==-1 && MainCanvas.factions[faction].unitCount!=Army.MAX_UNITS) {
				MainCanvas.factions[faction].unitCount++;
			}
			break;
		case 2:
			conscript(faction,true,75);
			break;
		case 3:
			if (MainCanvas.factions[faction].unitCount!=Army.MAX_UNITS) {
				MainCanvas.factions[faction].unitCount++;
			}
			break;
		case 4: {
			// A random branch is tried first. If it is already at 1000, the first branch in order
			// 0 to 3 that is not full gets the research instead. Nothing happens if food cannot
			// pay.
			int branch=MainCanvas.randomInt(4,true);
			if (MainCanvas.factions[faction].getCounter(branch)!=1000) {
				if (MainCanvas.factions[faction].consumeFood()) {
					raiseTech(branch,faction);
					updateTechLevel(branch,MainCanvas.factions[faction].getCounter(branch),faction);
				}
				break;
			}
			for (int i=0;i<4;i++) {
				if (MainCanvas.factions[faction].getCounter(i)!=1000 && MainCanvas.factions[faction].consumeFood()) {
					raiseTech(i,faction);
					updateTechLevel(i,MainCanvas.factions[faction].getCounter(i),faction);
					break;
				}
			}
			break;
		}
		default:
			break;
		}
	}
	// a strong neighbouring faction marches on the player's city
	if (attackTarget==-1 && MainCanvas.factions[faction].gold>0
			&& (1-MainCanvas.factions[currentCity].gold/MainCanvas.factions[faction].gold)*10>6
			&& isNeighbor(faction,currentCity)
			&& MainCanvas.factions[faction].unitCount>=10 && MainCanvas.factions[faction].gold>=2500) {
		// The test above checks gold>0 before dividing, so the integer division cannot divide by
		// zero. It passes only when player gold divided by enemy gold rounds to 0 or below: 2000
		// against 3000 gives (1-0)*10 = 10 > 6, but 3000 against 2500 gives 0. Requiring
		// attackTarget -1 allows one attack at a time.
		attackTarget=faction;
		marchingActive=true;
		// The marker starts at the attacker's map origin and heads for the player's city.
		// renderEnemyTurn moves it once the phase ends.
		mapX=mapView.originX[faction];
		mapY=mapView.originY[faction];
		destX=mapView.originX[currentCity];
		destY=mapView.originY[currentCity];
		// If loading fails, marchImage stays null.
		try {
			marchImage=null;
			marchImage=Image.createImage("/res/worldmapsoilder.png");
		} catch (IOException ex) {}
	}
}

private boolean isNeighbor(int city,int other) {
	// Looks only in the first city's row of neighborIds, so the argument order matters:
	// runEnemyTurn asks whether the player's city is in the attacker's list.
	for (int i=0;i<neighborIds[city].length;i++) {
		if (neighborIds[city][i]==other) {
			return true;
		}
	}
	return false;
}

/**
 * Moves the map marker 2 pixels per axis toward (destX, destY) on each frame and snaps onto the
 * target when within one step: from x 10 to 15 it goes 12, 14, 15. It is called from rendering, so
 * the speed follows the frame rate.
 */
private void moveMarker() {
	int stepX=2;
	int stepY=2;
	if (mapX<=destX) {
		if (mapX+stepX>=destX) {
			mapX=destX;
		} else {
			mapX+=stepX;
		}
	} else {
		int back=-2;
		if (mapX+back<=destX) {
			mapX=destX;
		} else {
			mapX+=back;
		}
	}
	if (mapY<=destY) {
		if (mapY+stepY>=destY) {
			mapY=destY;
		} else {
			mapY+=stepY;
		}
	} else {
		int back=-2;
		if (mapY+back<=destY) {
			mapY=destY;
		} else {
			mapY+=back;
		}
	}
	// On arrival the march stops and a dialog opens. For a player march attackTarget is still -1
	// and the target is neighborIds[currentCity][currentRegion]; for an enemy march only a taunt
	// is chosen.
	if (mapX==destX && mapY==destY) {
		marchingActive=false;
		dialogOpen=true;
		if (attackTarget==-1) {
			// A target with owner 0 is the player's own city, so the march is a transfer. It is
			// refused when the target's generals plus the marked ones exceed Army.MAX_UNITS; for
			// example, 8 there and 3 marked need room for 11.
			if (MainCanvas.factions[neighborIds[currentCity][currentRegion]].owner==0) {
				if (MainCanvas.factions[neighborIds[currentCity][currentRegion]].updateUnitCount()+MainCanvas.factions[currentCity].selectedCount>Army.MAX_UNITS) {
					attackResult=1;
					messageSubtext="\u65e0\u6cd5\u5bb9\u7eb3";
					detailMessage="\u66f4\u591a\u6b66\u5c06";
				} else {
					attackResult=2;
					messageSubtext=MainCanvas.factions[currentCity].selectedCount+"\u540d\u6b66\u5c06\u4ece";
					detailMessage=MainCanvas.factions[currentCity].name+"\u79fb\u81f3"+MainCanvas.factions[neighborIds[currentCity][currentRegion]].name;
				}
			} else {
				// Any other owner means an attack. keyMove then sets attackTarget, and closeDialog
				// starts the battle.
				attackResult=3;
				byte pick=(byte)MainCanvas.randomInt(3,true);
				messageSubtext=attackLines[pick];
				detailMessage=attackLineEnds[pick];
			}
		} else {
			messageText=enemyTaunts[MainCanvas.randomInt(3,true)];
		}
	}
}

private void renderScoutReport(int city) {
	// Report of a city's supplies, gold, general count, morale and researched troop types.
	// messageText is used as scratch for each row, which is why keyScout restores it when the
	// report closes.
	graphics.setColor(0,0,0);
	graphics.drawString(MainCanvas.factions[city].name,52,7,20);
	for (int i=0;i<11;i++) {
		MainCanvas.drawSprite(graphics,MainCanvas.borderImage,4+i*16,28,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
		MainCanvas.drawSprite(graphics,MainCanvas.borderImage,4+i*16,81,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
	}
	MainCanvas.drawSprite(graphics,cityImage,8,63,10,0,12,12,20,false,false,false,0);
	MainCanvas.drawSprite(graphics,cityImage,70,63,46,0,12,12,20,false,false,false,0);
	MainCanvas.drawSprite(graphics,cityImage,8,41,34,0,12,12,20,false,false,false,0);
	MainCanvas.drawSprite(graphics,cityImage,70,41,22,0,12,12,20,false,false,false,0);
	graphics.drawString(String.valueOf(MainCanvas.factions[city].supplies),22,37,20);
	graphics.drawString(String.valueOf(MainCanvas.factions[city].gold),84,37,20);
	graphics.drawString(String.valueOf(MainCanvas.factions[city].updateUnitCount()),22,59,20);
	graphics.drawString(String.valueOf(MainCanvas.factions[city].morale),84,59,20);
	graphics.drawString("\u79d1\u6280",8,89,20);
	for (byte row=0;row<4;row++) {
		messageText="";
		// Lists tiers 0 up to the branch's level. Level 1 of branch 2 gives Unit.UNIT_NAMES[6] and
		// [7].
		for (byte level=0;level<=MainCanvas.factions[city].getLevel(row);level++) {
			messageText=messageText+" "+Unit.UNIT_NAMES[row*3+level];
		}
		graphics.drawString(messageText,8,110+row*21,20);
	}
}

public void renderGeneralList(int city,int cursor) {
	// Draws the header and up to eight generals of a city with the cursor row boxed. In state 11
	// it draws only pendingGeneral on the first row instead.
	graphics.setColor(0xff000000);
	graphics.drawString(listHeaders[0],8,6,20);
	for (int i=0;i<11;i++) {
		MainCanvas.drawSprite(graphics,MainCanvas.borderImage,4+i*16,25,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
	}
	if (screenState!=11) {
		int offset=0;
		byte count=MainCanvas.factions[city].updateUnitCount();
		graphics.setColor(0xffff0000);
		// Rows sit at y 12+19*row. Cursor 1 to 8 boxes its own row. Cursor 9 or 10 scrolls by
		// cursor-8 and keeps the box on row 8 at y 164, so cursor 10 shows units 2 to 9.
		switch (cursor) {
		case 9:
		case 10:
			offset=cursor-8;
			graphics.drawRect(7,164,161,16);
			break;
		default:
			// An empty city gets no box.
			if (count>0) {
				graphics.drawRect(7,cursor*19+12,161,16);
			}
			break;
		}
		graphics.setColor(0xff000000);
		if (count>8) {
			count=8;
		}
		for (int i=0;i<11;i++) {
			MainCanvas.drawSprite(graphics,MainCanvas.borderImage,4+i*16,180,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
		}
		int index=offset;
		int row=1;
		while (index<count+offset) {
			graphics.drawString(String.valueOf(MainCanvas.factions[city].getUnit(index).title),8,19*row+12,20);
			graphics.drawString(String.valueOf(MainCanvas.factions[city].getUnit(index).ability),56,19*row+12,20);
			graphics.drawString(MainCanvas.factions[city].getUnit(index).getUnitName(),94,19*row+12,20);
			graphics.drawString(String.valueOf(MainCanvas.factions[city].getUnit(index).value),140,19*row+12,20);
			index++;
			row++;
		}
		return;
	}
	graphics.drawString(pendingGeneral.title,8,31,20);
	graphics.drawString(String.valueOf(pendingGeneral.ability),56,31,20);
	graphics.drawString(pendingGeneral.getUnitName(),94,31,20);
	graphics.drawString(String.valueOf(pendingGeneral.value),140,31,20);
}

public void renderRegionDetail(int city,String row1,String row2,String row3,String row4,String row5) {
	// City summary drawn behind the city menu and its messages: action points as
	// level/maxActionPoints, food, the month dial, name, general count, morale, supplies and gold.
	// The five row strings follow at y 90, 112, 134, 156 and 178.
	this.graphics.setColor(0,0,0);
	for (int i=0;i<11;i++) {
		MainCanvas.drawSprite(this.graphics,MainCanvas.borderImage,4+i*16,28,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
		MainCanvas.drawSprite(this.graphics,MainCanvas.borderImage,4+i*16,81,0,0,MainCanvas.footH[4],MainCanvas.portraitPad,20,false,false,true,270);
	}
	MainCanvas.drawSprite(this.graphics,cityImage,8,9,82,0,12,12,20,false,false,false,0);
	this.graphics.drawString(MainCanvas.factions[city].level+"/"+MainCanvas.factions[city].maxActionPoints,22,7,20);
	MainCanvas.drawSprite(this.graphics,cityImage,70,9,58,0,12,12,20,false,false,false,0);
	this.graphics.drawString(String.valueOf(MainCanvas.factions[city].food),85,7,20);
	// Month dial. The circle is outlined and, unless monthPhase is 3, a white sector of
	// 120*(3-phase) degrees is filled clockwise from the top, so phase 2 fills 120 degrees and
	// phase 1 fills 240.
	this.graphics.drawArc(150,6,18,18,0,360);
	byte phase=MainCanvas.factions[city].monthPhase;
	if (phase!=3) {
		this.graphics.setColor(0xffffffff);
		this.graphics.fillArc(150,6,18,18,90,-(120*(3-MainCanvas.factions[city].monthPhase)));
	}
	this.graphics.setColor(0xff000000);
	this.graphics.drawString("\u6708",152,7,20);
	MainCanvas.drawSprite(this.graphics,cityImage,70,39,10,0,12,12,20,false,false,false,0);
	MainCanvas.drawSprite(this.graphics,cityImage,110,39,46,0,12,12,20,false,false,false,0);
	this.graphics.drawString(String.valueOf(MainCanvas.factions[city].morale),128,37,20);
	this.graphics.drawString(MainCanvas.factions[city].name,8,37,20);
	this.graphics.drawString(String.valueOf(MainCanvas.factions[city].updateUnitCount()),84,37,20);
	MainCanvas.drawSprite(this.graphics,cityImage,8,61,34,0,12,12,20,false,false,false,0);
	MainCanvas.drawSprite(this.graphics,cityImage,70,61,22,0,12,12,20,false,false,false,0);
	this.graphics.drawString(String.valueOf(MainCanvas.factions[city].supplies),22,59,20);
	this.graphics.drawString(String.valueOf(MainCanvas.factions[city].gold),84,59,20);
	this.graphics.drawString(row1,8,90,20);
	this.graphics.drawString(row2,8,112,20);
	this.graphics.drawString(row3,8,134,20);
	this.graphics.drawString(row4,8,156,20);
	this.graphics.drawString(row5,8,178,20);
}

public void drawMapFrame(byte mode) {
	// White background and the regions, with the units as well when mode is 2. Every caller in the
	// class passes 2.
	graphics.setColor(0xffffffff);
	graphics.fillRect(0,0,screenWidth,screenHeight);
	mapView.drawRegions(MainCanvas.factions);
	if (mode==2) {
		mapView.drawUnits(MainCanvas.factions,graphics);
	}
}

private void drawMenuHighlight(String label) {
	// Red copies one pixel above, below, left and right of the item position 8+37*menuIndex,
	// 90+22*(menuDepth-1); menuDepth 2 with menuIndex 1 gives (45, 112). renderRegionDetail then
	// draws the black row text over them.
	graphics.setColor(0xffff0000);
	graphics.drawString(label,8+menuIndex*37,90+(menuDepth-1)*22-1,20);
	graphics.drawString(label,8+menuIndex*37,90+(menuDepth-1)*22+1,20);
	graphics.drawString(label,7+menuIndex*37,90+(menuDepth-1)*22,20);
	graphics.drawString(label,9+menuIndex*37,90+(menuDepth-1)*22,20);
}

private void drawBorder() {
	// Frame of border sprites: four corners, then 11 side pieces down each edge and 9 pieces along
	// the top and bottom, 16 pixels apart.
	MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,0,0,MainCanvas.footW[3],0,MainCanvas.footH[3],MainCanvas.portraitPad,20,false,false,false,0);
	MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,160,0,MainCanvas.footW[3],0,MainCanvas.footH[3],MainCanvas.portraitPad,20,true,false,false,0);
	MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,0,192,MainCanvas.footW[3],0,MainCanvas.footH[3],MainCanvas.portraitPad,20,false,true,false,0);
	MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,160,192,0,3,MainCanvas.footH[3],MainCanvas.portraitPad,20,true,false,true,90);
	for (int i=0;i<11;i++) {
		MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,0,16+i*16,MainCanvas.footW[2],0,MainCanvas.footH[2],MainCanvas.portraitPad,20,false,false,false,0);
		MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,172,16+16*i,MainCanvas.footW[2],0,MainCanvas.footH[2],MainCanvas.portraitPad,20,false,false,false,0);
	}
	for (int i=0;i<9;i++) {
		MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,16+16*i,0,MainCanvas.footW[2],19,MainCanvas.footH[2],MainCanvas.portraitPad,20,false,false,true,90);
		MainCanvas.drawSprite(graphics,MainCanvas.borderImage1,16+16*i,204,MainCanvas.footW[2],19,MainCanvas.footH[2],MainCanvas.portraitPad,20,false,false,true,90);
	}
}

private void drawText(String text,int x,int y) {
	// Black text anchored at its top-left corner; 20 is Graphics.TOP|Graphics.LEFT.
	graphics.setColor(0xff000000);
	graphics.drawString(text,x,y,20);
}

private void drawYesNo(int x,int y) {
	// Only the highlight is drawn, the second one 25 pixels to the right. Callers draw both option
	// labels afterwards in black. Values other than 0 and 1 draw nothing.
	if (dialogChoice==0) {
		drawOutlinedText("\u662f",x,y);
	} else if (dialogChoice==1) {
		drawOutlinedText("\u5426",x+25,y);
	}
}

private void drawOutlinedText(String text,int x,int y) {
	// Four red copies offset by one pixel. The caller draws the same text in another colour at x,
	// y afterwards to finish the outline.
	graphics.setColor(0xffff0000);
	graphics.drawString(text,x,y+1,20);
	graphics.drawString(text,x,y-1,20);
	graphics.drawString(text,x+1,y,20);
	graphics.drawString(text,x-1,y,20);
}

public void handleKey(int key) {
	// -1/50 and -2/56 move the cursor back and forward, -3/52 and -4/54 choose the first and
	// second option or adjust values, -5/53 is fire, -6 and -7 are the soft keys, and 42 is the
	// star key. 50, 56, 52, 54 and 53 are the character codes of 2, 8, 4, 6 and 5.
	switch (screenState) {
	case 0: keyRegionSelect(key); break;
	case 1: keyCityMenu(key); break;
	case 2:
	case 3:
	case 8: keyCityInfo(key); break;
	case 4: keyResearch(key); break;
	case 5: keyEnemyTurn(key); break;
	case 6: keyCitySelect(key); break;
	case 9: keyDispatch(key); break;
	case 11: keyRecruitGeneral(key); break;
	case 12: keyDismiss(key); break;
	case 13: keyGeneralDetail(key); break;
	case 14: keyScout(key); break;
	case 15: keyMove(key); break;
	case 22: keyGeneralConfig(key); break;
	case 25: keyEndTurn(key); break;
	case 26: keySystemMenu(key); break;
	case 27: keyDefend(key); break;
	default: break;
	}
	// Runs after every key so that a dialog opened by the handler has a general for its card
	// before the next frame.
	choosePopupGeneral();
}

private void choosePopupGeneral() {
	// Acts only while a dialog is showing and no general is set. It takes the pending candidate
	// first, then defaultGeneral for a city without generals or with owner 1, and otherwise a
	// random general of the city. Keeping the choice until closeDialog clears it stops the card
	// changing every frame.
	if ((dialogOpen || confirmOpen) && popupGeneral==null) {
		if (pendingGeneral!=null) {
			popupGeneral=pendingGeneral;
		} else if (MainCanvas.factions[currentCity].updateUnitCount()==0) {
			popupGeneral=defaultGeneral;
		} else if (MainCanvas.factions[currentCity].owner==1) {
			popupGeneral=defaultGeneral;
		} else {
			popupGeneral=MainCanvas.factions[currentCity].getUnit(MainCanvas.randomInt(MainCanvas.factions[currentCity].updateUnitCount(),true));
		}
	}
}

private void keyRegionSelect(int key) {
	// The first fire opens the confirm card for the highlighted city. A second fire on the first
	// option founds the player's realm there; on the second option it only closes the card.
	switch (key) {
	case -7:
		dialogChoice=0;
		confirmOpen=false;
		dialogOpen=false;
		break;
	case -6:
		if (!dialogOpen && !confirmOpen) {
			selectedSlot=0;
			returnMode=screenState;
			screenState=26;
		}
		break;
	case -5:
	case 53:
		if (!confirmOpen) {
			confirmOpen=true;
			dialogOpen=true;
			// currentCity follows the selection at this point so the card and the background show
			// that city.
			currentCity=selectedRegion;
			break;
		}
		closeDialog();
		if (dialogChoice==0) {
			// The city menu does not draw the map, so its images are released and mapView is
			// dropped.
			mapView.releaseImages();
			mapView=null;
			// Five starting generals with 500 troops each. randomInt(4,true)*3 gives a base-tier
			// troop type, a multiple of three.
			for (int i=0;i<5;i++) {
				Unit general=new Unit(randomName(),(byte)2);
				general.value=500;
				general.formation=currentCity;
				general.nameIndex=(byte)(MainCanvas.randomInt(4,true)*3);
				MainCanvas.factions[currentCity].addUnit(general);
			}
			welcomePending=true;
			messageText=null;
			returnMode=1;
			dialogOpen=false;
			// currentRegion returns to -1 so that later map screens, which pre-increment it, start
			// on their first entry.
			currentRegion=-1;
			MainCanvas.enemyFaction=selectedRegion;
			MainCanvas.factions[currentCity].owner=0;
			// owner 0 is the player's. Every other faction becomes 1 and is driven by
			// runEnemyTurn.
			for (int i=0;i<8;i++) {
				if (MainCanvas.factions[i].owner!=0) {
					MainCanvas.factions[i].owner=1;
				}
			}
			screenState=1;
			break;
		}
		// Second option: the card closes and the choice resets.
		dialogChoice=0;
		break;
	case -4:
	case 54:
		if (confirmOpen) {
			dialogChoice=1;
		}
		break;
	case -3:
	case 52:
		dialogChoice=0;
		break;
	case -2:
	case 56:
		if (!confirmOpen) {
			// Forward wraps from 7 to 0. The back key below wraps from 0 to 7 by setting 8 and
			// pre-decrementing.
			if (currentRegion<7) {
				selectedRegion=++currentRegion;
				mapView.setSelection(currentRegion);
			} else {
				currentRegion=-1;
				selectedRegion=++currentRegion;
				mapView.setSelection(currentRegion);
			}
			messageText=factionNames[currentRegion];
		}
		break;
	case -1:
	case 50:
		if (!confirmOpen) {
			if (currentRegion>0) {
				selectedRegion=--currentRegion;
				mapView.setSelection(currentRegion);
			} else {
				currentRegion=8;
				selectedRegion=--currentRegion;
				mapView.setSelection(currentRegion);
			}
			messageText=factionNames[currentRegion];
		}
		break;
	default:
		break;
	}
}

private void keyCityMenu(int key) {
	// -7 opens the city choice map, -6 the system menu, and fire runs menuCommand. Left and right
	// move within the highlighted row; up and down move between rows.
	switch (key) {
	case -7:
		// cityImage is dropped for the map screen; keyCitySelect loads it again.
		cityImage=null;
		mapView=new MapView(directGraphics,graphics);
		screenState=6;
		// Pre-incremented, so the selection starts on city 0 when currentRegion is -1.
		mapView.setSelection(++currentRegion);
		messageText=factionNames[currentRegion];
		break;
	case -6:
		if (!dialogOpen && !confirmOpen) {
			selectedSlot=0;
			returnMode=screenState;
			screenState=26;
		}
		break;
	case -5:
	case 53:
		if (welcomePending) {
			welcomePending=false;
		}
		switch (menuCommand) {
		case 2:
			dialogOpen=true;
			screenState=2;
			// Actions that cost an action point check level, the faction's remaining points. With
			// none left they show noActionsText instead.
			if (MainCanvas.factions[currentCity].level>0) {
				// On success doDevelop decrements level and copies it to the player's other
				// cities, which keeps action points shared.
				doDevelop(currentCity);
				break;
			}
			messageText=noActionsText;
			break;
		case 3:
			dialogOpen=true;
			screenState=3;
			if (MainCanvas.factions[currentCity].level>0) {
				doLoyalty(currentCity);
				break;
			}
			messageText=noActionsText;
			break;
		case 4:
			screenState=4;
			try {
				cityImage=null;
				// The city icons are swapped for the soldier sprites on the research screen;
				// keyResearch swaps them back.
				soldierImage=Image.createImage("/res/soilder.png");
			} catch (IOException ex) {}
			break;
		case 8:
			screenState=8;
			dialogOpen=true;
			if (MainCanvas.factions[currentCity].level>0) {
				if (doConscript(currentCity)>=0) {
					// Conscription spends its point here rather than in doConscript, and every
					// other player city then gets the same level.
					MainCanvas.factions[currentCity].level--;
					for (byte i=0;i<8;i++) {
						if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
							MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
						}
					}
				}
				break;
			}
			messageText=noActionsText;
			break;
		case 9:
			// Dispatch needs at least one general and one action point. The point itself is spent
			// only when a transfer or attack is confirmed in keyMove.
			if (MainCanvas.factions[currentCity].updateUnitCount()>0) {
				if (MainCanvas.factions[currentCity].level>0) {
					screenState=9;
					break;
				}
				messageText=noActionsText;
				screenState=3;
				dialogOpen=true;
				break;
			}
			messageText="\u6ca1\u6709\u6b66\u5c06";
			dialogOpen=true;
			screenState=3;
			break;
		case 11:
			dialogOpen=true;
			if (MainCanvas.factions[currentCity].level>0) {
				// doSearch sets state 11 or 8 itself, so only the no-points case sets state 3
				// here.
				doSearch(currentCity);
				break;
			}
			messageText=noActionsText;
			screenState=3;
			break;
		case 12:
			// startDismiss sets dismissMode only when the city has generals. Otherwise its message
			// is shown in state 3.
			startDismiss(currentCity);
			if (dismissMode) {
				screenState=12;
				break;
			}
			screenState=3;
			break;
		case 13:
			if (MainCanvas.factions[currentCity].updateUnitCount()>0) {
				screenState=13;
				dialogOpen=false;
				break;
			}
			messageText="\u6ca1\u6709\u6b66\u5c06";
			dialogOpen=true;
			screenState=3;
			break;
		case 14:
			// Scouting gets a fresh map, with the selection starting on city 0 when currentRegion
			// is -1.
			mapView=new MapView(directGraphics,graphics);
			screenState=14;
			mapView.setSelection(++currentRegion);
			messageText=factionNames[currentRegion];
			break;
		case 22:
			if (MainCanvas.factions[currentCity].updateUnitCount()>0) {
				screenState=22;
				break;
			}
			messageText="\u6ca1\u6709\u6b66\u5c06";
			dialogOpen=true;
			screenState=3;
			break;
		case 25:
			dialogOpen=true;
			screenState=25;
			break;
		default:
			break;
		}
		break;
	case -4:
	case 54:
		// Right moves to the next item of the highlighted row and sets that item's command. Past
		// the last item it returns to the row header (command 17, index 0). Rows 1 and 2 have
		// three items, rows 3 and 4 have two, and row 5 has none.
		switch (menuDepth) {
		case 1:
			switch (menuIndex) {
			case 0: currentLabel="\u5f00\u53d1"; menuCommand=2; menuIndex++; break;
			case 1: currentLabel="\u65bd\u820d"; menuCommand=3; menuIndex++; break;
			case 2: currentLabel="\u7814\u7a76"; menuCommand=4; menuIndex++; break;
			case 3: currentLabel="\u5185\u653f"; menuCommand=17; menuIndex=0; break;
			default: break;
			}
			break;
		case 2:
			switch (menuIndex) {
			case 0: currentLabel="\u5f81\u5175"; menuCommand=8; menuIndex++; break;
			case 1: currentLabel="\u7f16\u961f"; menuCommand=22; menuIndex++; break;
			case 2: currentLabel="\u51fa\u5f81"; menuCommand=9; menuIndex++; break;
			case 3: currentLabel="\u519b\u4e8b"; menuCommand=17; menuIndex=0; break;
			default: break;
			}
			break;
		case 3:
			switch (menuIndex) {
			case 0: currentLabel="\u641c\u7d22"; menuCommand=11; menuIndex++; break;
			case 1: currentLabel="\u89e3\u96c7"; menuCommand=12; menuIndex++; break;
			case 2: currentLabel="\u4eba\u4e8b"; menuCommand=17; menuIndex=0; break;
			default: break;
			}
			break;
		case 4:
			switch (menuIndex) {
			case 0: currentLabel="\u4eba\u7269"; menuCommand=13; menuIndex++; break;
			case 1: currentLabel="\u4fa6\u5bdf"; menuCommand=14; menuIndex++; break;
			case 2: currentLabel="\u60c5\u62a5"; menuCommand=17; menuIndex=0; break;
			default: break;
			}
			break;
		default:
			break;
		}
		break;
	case -3:
	case 52:
		// Left is the reverse: from the header it jumps to the last item.
		switch (menuDepth) {
		case 1:
			switch (menuIndex) {
			case 0: currentLabel="\u7814\u7a76"; menuCommand=4; menuIndex=3; break;
			case 1: currentLabel="\u5185\u653f"; menuCommand=17; menuIndex--; break;
			case 2: currentLabel="\u5f00\u53d1"; menuCommand=2; menuIndex--; break;
			case 3: currentLabel="\u65bd\u820d"; menuCommand=3; menuIndex--; break;
			default: break;
			}
			break;
		case 2:
			switch (menuIndex) {
			case 0: currentLabel="\u51fa\u5f81"; menuCommand=9; menuIndex=3; break;
			case 1: currentLabel="\u519b\u4e8b"; menuCommand=17; menuIndex--; break;
			case 2: currentLabel="\u5f81\u5175"; menuCommand=8; menuIndex--; break;
			case 3: currentLabel="\u7f16\u961f"; menuCommand=22; menuIndex--; break;
			default: break;
			}
			break;
		case 3:
			switch (menuIndex) {
			case 0: currentLabel="\u89e3\u96c7"; menuCommand=12; menuIndex=2; break;
			case 1: currentLabel="\u4eba\u4e8b"; menuCommand=17; menuIndex--; break;
			case 2: currentLabel="\u641c\u7d22"; menuCommand=11; menuIndex--; break;
			default: break;
			}
			break;
		case 4:
			switch (menuIndex) {
			case 0: currentLabel="\u4fa6\u5bdf"; menuCommand=14; menuIndex=2; break;
			case 1: currentLabel="\u60c5\u62a5"; menuCommand=17; menuIndex--; break;
			case 2: currentLabel="\u4eba\u7269"; menuCommand=13; menuIndex--; break;
			default: break;
			}
			break;
		default:
			break;
		}
		break;
	case -2:
	case 56:
		// Leaving a row from one of its items resets to the header, and so does leaving row 5,
		// whose command 25 would otherwise stay set.
		if (menuIndex!=0 || menuDepth==5) {
			menuIndex=0;
			menuCommand=17;
		}
		// Down collapses the current row to its two-character header and expands the next. From
		// row 4 it reaches the end turn row (command 25), and from row 5 it wraps to row 1.
		switch (menuDepth) {
		case 1:
			internalMenu=internalMenu.substring(0,2);
			currentLabel=militaryLabel;
			militaryLabel=militaryLabel+" \u5f81\u5175 \u7f16\u961f \u51fa\u5f81";
			menuDepth++;
			break;
		case 2:
			militaryLabel=militaryLabel.substring(0,2);
			currentLabel=personnelLabel;
			personnelLabel=personnelLabel+" \u641c\u7d22 \u89e3\u96c7";
			menuDepth++;
			break;
		case 3:
			personnelLabel=personnelLabel.substring(0,2);
			currentLabel=intelLabel;
			intelLabel=intelLabel+" \u4eba\u7269 \u4fa6\u5bdf";
			menuDepth++;
			break;
		case 4:
			intelLabel=intelLabel.substring(0,2);
			currentLabel=endTurnLabel;
			menuCommand=25;
			menuDepth++;
			break;
		case 5:
			menuDepth=1;
			currentLabel=internalMenu;
			internalMenu=internalMenu+" \u5f00\u53d1 \u65bd\u820d \u7814\u7a76";
			break;
		default:
			break;
		}
		break;
	case -1:
	case 50:
		if (menuIndex!=0 || menuDepth==5) {
			menuIndex=0;
			menuCommand=17;
		}
		// Up mirrors down. From row 1 it wraps to row 5; otherwise it expands the row above and
		// collapses the current one.
		switch (menuDepth) {
		case 1:
			internalMenu=internalMenu.substring(0,2);
			currentLabel=endTurnLabel;
			menuCommand=25;
			menuDepth=5;
			break;
		case 2:
			currentLabel=internalMenu;
			internalMenu=internalMenu+" \u5f00\u53d1 \u65bd\u820d \u7814\u7a76";
			militaryLabel=militaryLabel.substring(0,2);
			menuDepth--;
			break;
		case 3:
			currentLabel=militaryLabel;
			militaryLabel=militaryLabel+" \u5f81\u5175 \u7f16\u961f \u51fa\u5f81";
			personnelLabel=personnelLabel.substring(0,2);
			menuDepth--;
			break;
		case 4:
			currentLabel=personnelLabel;
			personnelLabel=personnelLabel+" \u641c\u7d22 \u89e3\u96c7";
			intelLabel=intelLabel.substring(0,2);
			menuDepth--;
			break;
		case 5:
			currentLabel=intelLabel;
			intelLabel=intelLabel+" \u4eba\u7269 \u4fa6\u5bdf";
			menuDepth--;
			break;
		default:
			break;
		}
		break;
	default:
		break;
	}
}

private void keyCityInfo(int key) {
	// The message views of states 2, 3 and 8 close on fire, and closeDialog's default case returns
	// to the city menu.
	switch (key) {
	case -5:
	case 53:
		closeDialog();
		break;
	default:
		break;
	}
}

private void keyResearch(int key) {
	// Fire closes an open message first. Otherwise it spends an action point and food on the
	// selected branch, or explains why it cannot.
	switch (key) {
	case -7:
		// Leaving swaps the soldier sprites back for the city icons.
		if (!dialogOpen) {
			soldierImage=null;
			loadCityImage();
			screenState=1;
			selectedSlot=0;
		}
		break;
	case -5:
	case 53:
		if (dialogOpen) {
			closeDialog();
			return;
		}
		if (MainCanvas.factions[currentCity].level>0) {
			if (MainCanvas.factions[currentCity].getCounter(selectedSlot)!=1000) {
				if (MainCanvas.factions[currentCity].consumeFood()) {
					syncMoney();
					int gain=raiseTech(selectedSlot,currentCity);
					// When the branch crosses a threshold, upgradePending makes closeDialog show a
					// second message naming the new tier.
					if (updateTechLevel(selectedSlot,MainCanvas.factions[currentCity].getCounter(selectedSlot),currentCity)) {
						upgradePending=true;
					}
					messageText="\u79d1\u6280\u63d0\u5347:"+String.valueOf(gain);
					// lastChange is read after consumeFood, so it holds the value that call left,
					// which is shown as the cost.
					messageSubtext="\u6d88\u8017\u91d1\u94b1:"+MainCanvas.factions[currentCity].lastChange;
					detailMessage=actionLossText;
					MainCanvas.factions[currentCity].level--;
					for (byte i=0;i<8;i++) {
						if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
							MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
						}
					}
				} else {
					messageText="\u73b0\u6709\u91d1\u94b1\uff1a"+MainCanvas.factions[currentCity].food;
					messageSubtext="\u4e0d\u591f\u5347\u7ea7";
				}
			} else {
				messageText="\u5df2\u5230\u6700\u9ad8\u7ea7\u522b";
				messageSubtext="\u73b0\u4e3a"+topTierNames[selectedSlot];
			}
			dialogOpen=true;
			break;
		}
		// With no action points the screen is left for the message view in state 3, which needs
		// the city icons reloaded.
		messageText=noActionsText;
		soldierImage=null;
		loadCityImage();
		screenState=3;
		dialogOpen=true;
		break;
	case -2:
	case 56:
		if (selectedSlot!=3 && !dialogOpen) {
			selectedSlot++;
		}
		break;
	case -1:
	case 50:
		if (selectedSlot!=0 && !dialogOpen) {
			selectedSlot--;
		}
		break;
	default:
		break;
	}
}

private void keyGeneralConfig(int key) {
	// The sequence is: pick a general, press fire, choose the first option (assign) or the second
	// (release), fire again to enter assign mode, adjust with the arrow keys, fire to confirm,
	// then fire on the first option so closeDialog commits.
	switch (key) {
	case -7:
		// -7 backs out one level at a time: an open dialog, then assign mode with its working
		// values, then the option card, then the screen.
		if (assignMode) {
			if (dialogOpen) {
				dialogChoice=0;
				dialogOpen=false;
				confirmOpen=false;
				break;
			}
			assignMode=false;
			selectedTroop=0;
			selectedSlot=0;
			addedTroops=0;
			remainingTroops=0;
			costTotal=0;
			messageText=null;
			break;
		}
		if (confirmOpen) {
			dialogChoice=0;
			confirmOpen=false;
			break;
		}
		screenState=1;
		cursorIndex=1;
		dialogChoice=0;
		dialogOpen=false;
		break;
	case -5:
	case 53:
		if (!confirmOpen) {
			if (!assignMode) {
				messageText=null;
				confirmOpen=true;
				break;
			}
			switch (assignSubMode) {
			case 0:
				// In sub mode 0, fire first clears any message. It then refuses troops over the
				// general's cap, MAX_TROOPS for his officerRank, and a cost above the treasury
				// before asking for confirmation.
				if (dialogOpen) {
					dialogOpen=false;
					messageText=null;
					return;
				}
				if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops>Unit.MAX_TROOPS[MainCanvas.factions[currentCity].getUnit(cursorIndex-1).officerRank]) {
					dialogOpen=true;
					messageText="\u5175\u529b\u8d85\u9650";
					return;
				}
				if (costTotal<=MainCanvas.factions[currentCity].food) {
					dialogOpen=true;
					confirmOpen=true;
					messageText="\u786e    \u5b9a";
					messageSubtext="\u662f  \u5426";
					break;
				}
				dialogOpen=true;
				messageText="\u94b1\u4e0d\u591f\u4e86";
				break;
			case 1:
				dialogOpen=true;
				confirmOpen=true;
				messageText="\u786e    \u5b9a";
				messageSubtext="\u662f  \u5426";
				break;
			default:
				break;
			}
			break;
		}
		// Fire on the option card, with no dialog yet, enters assign mode in the chosen sub mode.
		if (!dialogOpen) {
			assignMode=true;
			switch (dialogChoice) {
			case 0:
				selectedTroop=MainCanvas.factions[currentCity].getUnit(cursorIndex-1).nameIndex;
				// nameIndex 12 is past the twelve troop types 0 to 11, so such a general starts
				// the editor on type 0.
				if (selectedTroop==12) {
					selectedTroop=0;
				}
				costTotal=0;
				assignSubMode=0;
				// Both sub modes start remainingTroops from getAvailableGold(). Release mode
				// starts addedTroops at the general's current value, which the left key then
				// lowers.
				remainingTroops=MainCanvas.factions[currentCity].getAvailableGold();
				addedTroops=0;
				confirmOpen=false;
				popupGeneral=null;
				break;
			case 1:
				remainingTroops=MainCanvas.factions[currentCity].getAvailableGold();
				addedTroops=MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value;
				assignSubMode=1;
				dialogChoice=0;
				confirmOpen=false;
				popupGeneral=null;
				break;
			default:
				break;
			}
			break;
		}
		closeDialog();
		return;
	case -4:
	case 54:
		if (confirmOpen) {
			dialogChoice=1;
			break;
		}
		// Releasing (sub mode 1) only takes troops away, with the left key.
		if (assignSubMode==1) {
			break;
		}
		switch (selectedSlot) {
		case 0:
			// Changing type reprices the whole force unless it matches the general's current type.
			// With value 300, 200 added and a price of 200, another type costs (300+200)/100*200 =
			// 1000, while the same type costs 200/100*200 = 400. Hundreds are floored, so 250
			// added counts as 200.
			if (selectedTroop!=11) {
				selectedTroop=nextAvailableTroop(++selectedTroop,true);
				if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).nameIndex==selectedTroop) {
					costTotal=addedTroops/100*costPerTroop[selectedTroop];
				} else {
					costTotal=(MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops)/100*costPerTroop[selectedTroop];
				}
			}
			break;
		case 1:
			// While more than 100 troops remain, each press adds 100 at the type's price, or only
			// the room left under the cap at a proportional price: with cap 1000, value 800 and
			// 150 added, the room is 50 and costs 50*price/100. With 100 or fewer left, the whole
			// remainder is added the same way.
			if (remainingTroops>100) {
				// A step is taken only if the treasury still covers costTotal plus that step.
				if (costTotal<=MainCanvas.factions[currentCity].food-costPerTroop[selectedTroop]) {
					if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops+100>Unit.MAX_TROOPS[MainCanvas.factions[currentCity].getUnit(cursorIndex-1).officerRank]) {
						int room=Unit.MAX_TROOPS[MainCanvas.factions[currentCity].getUnit(cursorIndex-1).officerRank]-(MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops);
						remainingTroops-=room;
						addedTroops+=room;
						costTotal+=costPerTroop[selectedTroop]*room/100;
					} else {
						remainingTroops-=100;
						addedTroops+=100;
						costTotal+=costPerTroop[selectedTroop];
					}
				}
				break;
			}
			if (costTotal<=MainCanvas.factions[currentCity].food-costPerTroop[selectedTroop]*remainingTroops/100) {
				if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops+remainingTroops>Unit.MAX_TROOPS[MainCanvas.factions[currentCity].getUnit(cursorIndex-1).officerRank]) {
					int room=Unit.MAX_TROOPS[MainCanvas.factions[currentCity].getUnit(cursorIndex-1).officerRank]-(MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops);
					remainingTroops-=room;
					addedTroops+=room;
					costTotal+=costPerTroop[selectedTroop]*room/100;
				} else {
					addedTroops+=remainingTroops;
					costTotal+=costPerTroop[selectedTroop]*remainingTroops/100;
					remainingTroops=0;
				}
			}
			break;
		default:
			break;
		}
		break;
	case -3:
	case 52:
		if (confirmOpen) {
			dialogChoice=0;
			break;
		}
		switch (assignSubMode) {
		case 0:
			switch (selectedSlot) {
			case 0:
				// Left on slot 0 steps the type down and reprices it as the right key does.
				if (selectedTroop!=0) {
					selectedTroop=nextAvailableTroop(--selectedTroop,false);
					if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).nameIndex==selectedTroop) {
						costTotal=addedTroops/100*costPerTroop[selectedTroop];
					} else {
						costTotal=(MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops)/100*costPerTroop[selectedTroop];
					}
				}
				break;
			case 1:
				// Left on slot 1 gives back 100 troops and one step of price. Below 100 it gives
				// back everything, and the cost drops to 0 for the same type or to the full
				// repricing of the general's troops for another type.
				if (addedTroops>=100) {
					remainingTroops+=100;
					addedTroops-=100;
					costTotal-=costPerTroop[selectedTroop];
					break;
				}
				remainingTroops+=addedTroops;
				addedTroops=0;
				if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).nameIndex==selectedTroop) {
					costTotal=0;
					break;
				}
				costTotal=(MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+addedTroops)/100*costPerTroop[selectedTroop];
				break;
			default:
				break;
			}
			break;
		case 1:
			// Release mode lowers the count to keep by 100 at a time down to 0, returning troops
			// to remainingTroops. No cost is involved.
			if (addedTroops>100) {
				remainingTroops+=100;
				addedTroops-=100;
				break;
			}
			remainingTroops+=addedTroops;
			addedTroops=0;
			break;
		default:
			break;
		}
		break;
	case -2:
	case 56:
		// Outside dialogs the arrows move the cursor through the generals, wrapping at both ends.
		// In assign mode they switch between slot 0 and slot 1.
		if (!assignMode && !confirmOpen) {
			if (cursorIndex<MainCanvas.factions[currentCity].updateUnitCount()) {
				cursorIndex++;
				break;
			}
			cursorIndex=1;
			break;
		}
		if (assignMode) {
			selectedSlot=1;
		}
		break;
	case -1:
	case 50:
		if (!assignMode && !confirmOpen) {
			if (cursorIndex>1) {
				cursorIndex--;
				break;
			}
			cursorIndex=MainCanvas.factions[currentCity].updateUnitCount();
			break;
		}
		if (assignMode) {
			selectedSlot=0;
		}
		break;
	default:
		break;
	}
}

private void keyDispatch(int key) {
	// Fire marks or unmarks the general at the cursor, the star key asks to confirm the marked
	// set, and the first option on that confirm opens the move screen.
	switch (key) {
	case -7:
		if (!confirmOpen && !dialogOpen) {
			if (!selectMode && !dialogOpen) {
				// Leaving the list clears every mark, so selectedCount and the dispatched flags stay
				// in step.
				if (MainCanvas.factions[currentCity].selectedCount!=0) {
					MainCanvas.factions[currentCity].selectedCount=0;
					for (int i=0;i<MainCanvas.factions[currentCity].updateUnitCount();i++) {
						if (MainCanvas.factions[currentCity].getUnit(i).dispatched) {
							MainCanvas.factions[currentCity].getUnit(i).dispatched=false;
						}
					}
				}
				if (cityImage==null) {
					loadCityImage();
				}
				screenState=1;
				cursorIndex=1;
			}
			break;
		}
		// -7 with any card open closes it and leaves select mode, keeping the marks.
		dialogOpen=false;
		confirmOpen=false;
		dialogChoice=0;
		selectMode=false;
		return;
	case -5:
	case 53:
		if (dialogOpen) {
			closeDialog();
			return;
		}
		if (!selectMode) {
			// Unmarking always works. Marking stops at MAX_SQUAD, with the dialogOpen card
			// explaining why, and skips generals with troop type 12.
			if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).dispatched) {
				MainCanvas.factions[currentCity].getUnit(cursorIndex-1).dispatched=false;
				MainCanvas.factions[currentCity].selectedCount--;
				break;
			}
			if (MainCanvas.factions[currentCity].selectedCount==MAX_SQUAD) {
				dialogOpen=true;
				break;
			}
			if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).nameIndex!=12) {
				MainCanvas.factions[currentCity].getUnit(cursorIndex-1).dispatched=true;
				MainCanvas.factions[currentCity].selectedCount++;
			}
			break;
		}
		if (confirmOpen) {
			confirmOpen=false;
			dialogOpen=false;
			selectMode=false;
			if (dialogChoice==0) {
				// The move screen needs the map and marker. The marker starts on the player's
				// city, and the pre-increment puts the cursor on the first neighbour when
				// currentRegion is -1.
				cityImage=null;
				mapView=new MapView(directGraphics,graphics);
				try {
					marchImage=Image.createImage("/res/worldmapsoilder.png");
				} catch (IOException ex) {}
				cursorIndex=1;
				mapView.setSelection(neighborIds[currentCity][++currentRegion]);
				messageText=factionNames[neighborIds[currentCity][currentRegion]];
				mapX=mapView.originX[currentCity];
				mapY=mapView.originY[currentCity];
				screenState=15;
				break;
			}
			dialogChoice=0;
		}
		break;
	case -4:
	case 54:
		if (confirmOpen) {
			dialogChoice=1;
		}
		break;
	case -3:
	case 52:
		dialogChoice=0;
		break;
	case -2:
	case 56:
		if (!selectMode && !dialogOpen && cursorIndex<MainCanvas.factions[currentCity].updateUnitCount()) {
			cursorIndex++;
		}
		break;
	case -1:
	case 50:
		if (!selectMode && !dialogOpen && cursorIndex>1) {
			cursorIndex--;
		}
		break;
	case 42:
		if (!selectMode && !dialogOpen) {
			selectMode=true;
			// With nothing marked the card only says so. Select mode ends through -7 or through
			// fire and closeDialog.
			if (MainCanvas.factions[currentCity].selectedCount==0) {
				dialogOpen=true;
				break;
			}
			confirmOpen=true;
		}
		break;
	default:
		break;
	}
}

private void keyRecruitGeneral(int key) {
	// Hire screen for the candidate from searchGeneral. The first option hires him or, when the
	// city is full, switches to the dismiss screen with generalsFull set. The second option or -7
	// drops him.
	switch (key) {
	case -7:
		returnMode=1;
		screenState=1;
		dialogChoice=0;
		confirmOpen=false;
		dialogOpen=false;
		pendingGeneral=null;
		break;
	case -5:
	case 53:
		if (dialogOpen) {
			dialogOpen=false;
			if (dialogChoice==0) {
				if (generalsFull) {
					screenState=12;
					confirmOpen=false;
					return;
				}
				// hireGeneral returns false when addUnit refuses, which is taken here as the city
				// being full, and the card then asks about dismissing.
				if (hireGeneral(currentCity)) {
					byte pick=(byte)MainCanvas.randomInt(3,true);
					messageText=hireLines[pick];
					messageSubtext=hireLineEnds[pick];
					confirmOpen=false;
					screenState=3;
					break;
				}
				generalsFull=true;
				confirmOpen=true;
				dialogOpen=true;
				break;
			}
			returnMode=1;
			screenState=1;
			dialogChoice=0;
			confirmOpen=false;
			dialogOpen=false;
			pendingGeneral=null;
		}
		break;
	case -4:
	case 54:
		dialogChoice=1;
		break;
	case -3:
	case 52:
		if (dialogChoice==1) {
			dialogChoice=0;
		}
		break;
	default:
		break;
	}
}

private void keyDismiss(int key) {
	// Reached from the city menu (dismissMode) or from a full hire (generalsFull). Fire asks to
	// confirm, then dismisses the general at the cursor and, in the hire case, hires the waiting
	// candidate.
	switch (key) {
	case -7:
		if (!confirmOpen) {
			// In the hire case -7 only clears generalsFull and stays on this screen.
			if (generalsFull) {
				generalsFull=false;
			} else {
				screenState=1;
				returnMode=1;
			}
			cursorIndex=1;
			dialogChoice=0;
			dismissMode=false;
			break;
		}
		dialogChoice=0;
		popupGeneral=null;
		confirmOpen=false;
		break;
	case -5:
	case 53:
		if (dialogOpen) {
			closeDialog();
			return;
		}
		if (confirmOpen) {
			if (dialogChoice==0) {
				// dismissGeneral passes the general's value to addGold and removes him. false
				// means nothing was removed.
				if (!dismissGeneral(currentCity,cursorIndex)) {
					messageText="\u6ca1\u6709\u6b66\u5c06";
					returnMode=18;
					confirmOpen=false;
					dialogOpen=true;
					return;
				}
				if (generalsFull) {
					hireGeneral(currentCity);
					generalsFull=false;
				}
				cursorIndex=1;
				// closeDialog in state 12 leaves confirmOpen set, so the block below still runs
				// and shows a random farewell. The second option clears confirmOpen first and
				// skips it.
				closeDialog();
			} else {
				dialogChoice=0;
				popupGeneral=null;
				confirmOpen=false;
			}
			if (confirmOpen) {
				confirmOpen=false;
				dialogOpen=true;
				byte pick=(byte)MainCanvas.randomInt(3,true);
				messageText=dismissLines[pick];
				messageSubtext=dismissTexts[pick];
			}
			break;
		}
		// Fire on the list opens the confirm card. With no generals left the screen closes to a
		// message in state 3.
		if (dismissMode) {
			if (MainCanvas.factions[currentCity].updateUnitCount()>0) {
				messageText="\u662f\u5426\u89e3\u96c7";
				confirmOpen=true;
				break;
			}
			messageText="\u6b66\u5c06\u4e3a\u7a7a";
			dialogOpen=true;
			dismissMode=false;
			screenState=3;
			break;
		}
		if (generalsFull) {
			messageText="\u662f\u5426\u89e3\u96c7";
			confirmOpen=true;
		}
		break;
	case -4:
	case 54:
		if (confirmOpen) {
			dialogChoice=1;
		}
		break;
	case -3:
	case 52:
		dialogChoice=0;
		break;
	case -2:
	case 56:
		if (!confirmOpen) {
			if (cursorIndex<MainCanvas.factions[currentCity].updateUnitCount()) {
				cursorIndex++;
				break;
			}
			cursorIndex=1;
		}
		break;
	case -1:
	case 50:
		if (!confirmOpen) {
			if (cursorIndex>1) {
				cursorIndex--;
				break;
			}
			cursorIndex=MainCanvas.factions[currentCity].updateUnitCount();
		}
		break;
	default:
		break;
	}
}

private void keyGeneralDetail(int key) {
	// Fire opens the detail card of the general at the cursor; -7 closes it, then leaves the
	// screen. The cursor wraps at both ends.
	switch (key) {
	case -7:
		if (dialogOpen) {
			dialogOpen=false;
			return;
		}
		screenState=1;
		cursorIndex=1;
		break;
	case -5:
	case 53:
		if (!dialogOpen) {
			dialogOpen=true;
		}
		break;
	case -2:
	case 56:
		if (cursorIndex<MainCanvas.factions[currentCity].updateUnitCount()) {
			cursorIndex++;
			break;
		}
		cursorIndex=1;
		break;
	case -1:
	case 50:
		if (cursorIndex>1) {
			cursorIndex--;
			break;
		}
		cursorIndex=MainCanvas.factions[currentCity].updateUnitCount();
		break;
	default:
		break;
	}
}

private void keyScout(int key) {
	// Fire shows the report of the highlighted city. -7 closes the report and restores
	// messageText, which renderScoutReport overwrote; a second -7 leaves with currentRegion back
	// at -1.
	switch (key) {
	case -7:
		if (!scoutMode) {
			screenState=1;
			scoutedRegion=0;
			currentRegion=-1;
			break;
		}
		scoutMode=false;
		messageText=factionNames[currentRegion];
		break;
	case -5:
	case 53:
		if (!scoutMode) {
			scoutedRegion=currentRegion;
			scoutMode=true;
		}
		break;
	case -2:
	case 56:
		if (!scoutMode) {
			if (currentRegion<7) {
				mapView.setSelection(++currentRegion);
			} else {
				currentRegion=-1;
				mapView.setSelection(++currentRegion);
			}
			messageText=factionNames[currentRegion];
		}
		break;
	case -1:
	case 50:
		if (!scoutMode) {
			if (currentRegion>0) {
				mapView.setSelection(--currentRegion);
			} else {
				currentRegion=8;
				mapView.setSelection(--currentRegion);
			}
			messageText=factionNames[currentRegion];
		}
		break;
	default:
		break;
	}
}

private void keyMove(int key) {
	// currentRegion indexes neighborIds[currentCity] here. Fire asks to confirm and then starts
	// the march; after arrival, fire acts on attackResult.
	switch (key) {
	case -7:
		if (!marchingActive) {
			// With no result pending, -7 returns to the dispatch list and frees the map. With a
			// result it closes the dialog and puts the marker back on the player's city. Nothing
			// happens while the marker is moving.
			if (attackResult==0) {
				currentRegion=-1;
				mapView.releaseImages();
				mapView=null;
				marchImage=null;
				screenState=9;
				dialogOpen=false;
				messageText=null;
				messageSubtext=null;
				detailMessage=null;
				popupGeneral=null;
				break;
			}
			closeDialog();
			attackResult=0;
			mapX=mapView.originX[currentCity];
			mapY=mapView.originY[currentCity];
		}
		break;
	case -5:
	case 53:
		if (currentRegion!=-1) {
			if (dialogOpen) {
				switch (attackResult) {
				case 1:
					break;
				case 2:
					// A transfer costs an action point, which is shared with the player's other
					// cities as elsewhere.
					MainCanvas.factions[currentCity].level--;
					for (byte i=0;i<8;i++) {
						if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
							MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
						}
					}
					// move every selected general to the neighbouring city
					for (int i=0;i<MainCanvas.factions[currentCity].updateUnitCount();i++) {
						if (MainCanvas.factions[currentCity].getUnit(i).dispatched) {
							MainCanvas.factions[currentCity].getUnit(i).dispatched=false;
							// Each marked general's value leaves this city's gold and is added to
							// the neighbour's as he moves.
							MainCanvas.factions[currentCity].gold-=MainCanvas.factions[currentCity].getUnit(i).value;
							MainCanvas.factions[neighborIds[currentCity][currentRegion]].addUnit(MainCanvas.factions[currentCity].getUnit(i));
							MainCanvas.factions[neighborIds[currentCity][currentRegion]].gold+=MainCanvas.factions[currentCity].getUnit(i).value;
							MainCanvas.factions[currentCity].removeUnitAt((byte)(i+1));
							// removeUnitAt takes a 1-based index, as in dismissGeneral. i-- makes
							// the next pass examine position i again.
							i--;
						}
					}
					MainCanvas.factions[currentCity].selectedCount=0;
					marchImage=null;
					// After a transfer the city choice screen opens on the player's own city, and
					// the closeDialog call below then runs for state 6.
					screenState=6;
					currentRegion=currentCity;
					mapView.setSelection(currentRegion);
					break;
				case 3:
					MainCanvas.factions[currentCity].level--;
					for (byte i=0;i<8;i++) {
						if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
							MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
						}
					}
					// closeDialog in state 15 sees attackResult 3 and either starts the battle or
					// declares victory.
					attackTarget=neighborIds[currentCity][currentRegion];
					closeDialog();
					return;
				default:
					closeDialog();
					return;
				}
				mapX=mapView.originX[currentCity];
				mapY=mapView.originY[currentCity];
				messageSubtext=null;
				detailMessage=null;
				attackResult=0;
				closeDialog();
				return;
			}
			// The first fire opens the confirm card. The second starts the march on the first
			// option and only resets the choice on the second.
			if (!confirmOpen && !marchingActive) {
				confirmOpen=true;
				break;
			}
			if (!marchingActive) {
				popupGeneral=null;
				confirmOpen=false;
				dialogOpen=false;
				if (dialogChoice==0) {
					marchingActive=true;
					// destX/destY hold the marker's destination: the chosen neighbour here, the
					// player's city when runEnemyTurn starts an enemy march.
					byte target=neighborIds[currentCity][currentRegion];
					destX=mapView.originX[target];
					destY=mapView.originY[target];
					break;
				}
				dialogChoice=0;
			}
		}
		break;
	case -4:
	case 54:
		if (confirmOpen) {
			dialogChoice=1;
		}
		break;
	case -3:
	case 52:
		dialogChoice=0;
		break;
	case -2:
	case 56:
		if (!confirmOpen && !marchingActive) {
			// Forward and back step through this city's neighbours with wraparound, and the map
			// highlights the neighbour's city number.
			if (currentRegion<neighborIds[currentCity].length-1) {
				mapView.setSelection(neighborIds[currentCity][++currentRegion]);
			} else {
				currentRegion=-1;
				mapView.setSelection(neighborIds[currentCity][++currentRegion]);
			}
			messageText=factionNames[neighborIds[currentCity][currentRegion]];
		}
		break;
	case -1:
	case 50:
		if (!confirmOpen && !marchingActive) {
			if (currentRegion>0) {
				mapView.setSelection(neighborIds[currentCity][--currentRegion]);
			} else {
				currentRegion=(byte)neighborIds[currentCity].length;
				mapView.setSelection(neighborIds[currentCity][--currentRegion]);
			}
			messageText=factionNames[neighborIds[currentCity][currentRegion]];
		}
		break;
	default:
		break;
	}
}

private void keyEndTurn(int key) {
	// The first option refills every faction's action points, advances the month and starts the
	// enemy phase in state 5. The second option returns to the city menu.
	switch (key) {
	case -7:
		dialogOpen=false;
		dialogChoice=0;
		popupGeneral=null;
		screenState=1;
		break;
	case -5:
	case 53:
		if (dialogOpen) {
			// closeDialog falls to its default case here and sets screenState to 1, which both
			// branches below overwrite.
			closeDialog();
		}
		if (dialogChoice==0) {
			for (int i=0;i<8;i++) {
				MainCanvas.factions[i].level=MainCanvas.factions[i].maxActionPoints;
				// Every faction's monthPhase drops by one per turn. When the current city's phase
				// reaches 0, all are reset to 3 and tax is collected, so a month that starts at 3
				// lasts three turns.
				MainCanvas.factions[i].monthPhase--;
			}
			screenState=5;
			int tax=0;
			if (MainCanvas.factions[currentCity].monthPhase==0) {
				for (int i=0;i<8;i++) {
					MainCanvas.factions[i].monthPhase=3;
					if (MainCanvas.factions[i].owner==0) {
						// Tax sums supplies*morale/50 over the player's cities; for example, 200
						// supplies at morale 80 gives 320. The total is paid into the current city
						// and copied to the others by syncMoney.
						tax+=MainCanvas.factions[i].supplies*MainCanvas.factions[i].morale/50;
					}
				}
				MainCanvas.factions[currentCity].addFood(tax);
				syncMoney();
				messageText="\u672c\u6708\u7a0e\u91d1";
				detailMessage=String.valueOf(tax);
				dialogOpen=true;
			}
			// The enemy phase needs a map, and a non-zero lastTickTime starts its one-second
			// ticks.
			mapView=new MapView(directGraphics,graphics);
			lastTickTime=System.currentTimeMillis();
			break;
		}
		dialogChoice=0;
		screenState=1;
		dialogOpen=false;
		break;
	case -4:
	case 54:
		dialogChoice=1;
		break;
	case -3:
	case 52:
		dialogChoice=0;
		break;
	default:
		break;
	}
}

private void keySystemMenu(int key) {
	// Four rows that wrap. Fire on row 0 saves and shows a message, except when the menu was
	// opened from the region screen (returnMode 0). Rows 1 to 3 change MainCanvas state.
	switch (key) {
	case -7:
		selectedSlot=0;
		if (currentCity==-1) {
			screenState=0;
			break;
		}
		// closeDialog's case 26 only clears the card, and returnMode restores the screen the menu
		// was opened from.
		closeDialog();
		screenState=returnMode;
		break;
	case -5:
	case 53:
		switch (selectedSlot) {
		case 0:
			if (dialogOpen) {
				closeDialog();
				return;
			}
			if (returnMode!=0) {
				MainCanvas.saveGame("empire");
				messageText="\u4fdd\u5b58\u5b8c\u6bd5";
				lastTickTime=System.currentTimeMillis();
				dialogOpen=true;
			}
			break;
		case 1:
			MainCanvas.aboutPageIndex=0;
			MainCanvas.savedState=0;
			MainCanvas.gameState=9;
			break;
		case 2:
			MainCanvas.toggleSound();
			break;
		case 3:
			MainCanvas.gameState=10;
			break;
		default:
			break;
		}
		break;
	case -2:
	case 56:
		if (selectedSlot!=3) {
			selectedSlot++;
			break;
		}
		selectedSlot=0;
		break;
	case -1:
	case 50:
		if (selectedSlot!=0) {
			selectedSlot--;
			break;
		}
		selectedSlot=3;
		break;
	default:
		break;
	}
}

private void keyCitySelect(int key) {
	// Fire on a city with owner 0 makes it the current city and rebuilds the menu labels with row
	// 1 expanded. An enemy city gets a message instead.
	switch (key) {
	case -5:
	case 53:
		if (dialogOpen) {
			closeDialog();
			return;
		}
		if (MainCanvas.factions[currentRegion].owner!=0) {
			messageText="\u654c\u65b9\u57ce\u5e02";
			dialogOpen=true;
			break;
		}
		scoutedRegion=currentRegion;
		// defaultGeneral takes on the chosen city's formation and name for later dialog cards.
		defaultGeneral.setFormation(scoutedRegion);
		defaultGeneral.setName(MainCanvas.factions[scoutedRegion].name);
		selectedRegion=scoutedRegion;
		currentCity=scoutedRegion;
		currentRegion=-1;
		menuCommand=17;
		screenState=1;
		messageText=null;
		returnMode=1;
		dialogOpen=false;
		menuIndex=0;
		menuDepth=1;
		// The labels are reset to their collapsed headers before row 1 is expanded, whatever row
		// was open when the city was left.
		internalMenu="\u5185\u653f";
		militaryLabel="\u519b\u4e8b";
		personnelLabel="\u4eba\u4e8b";
		intelLabel="\u60c5\u62a5";
		currentLabel=internalMenu;
		internalMenu=internalMenu+" \u5f00\u53d1 \u65bd\u820d \u7814\u7a76";
		loadCityImage();
		break;
	case -2:
	case 56:
		if (!dialogOpen) {
			if (currentRegion<7) {
				mapView.setSelection(++currentRegion);
			} else {
				currentRegion=-1;
				mapView.setSelection(++currentRegion);
			}
			messageText=factionNames[currentRegion];
		}
		break;
	case -1:
	case 50:
		if (!dialogOpen) {
			if (currentRegion>0) {
				mapView.setSelection(--currentRegion);
			} else {
				currentRegion=8;
				mapView.setSelection(--currentRegion);
			}
			messageText=factionNames[currentRegion];
		}
		break;
	default:
		break;
	}
}

private void keyEnemyTurn(int key) {
	// Fire closes an open card. Once the phase is over with no attack, fire asks whether to return
	// to the city, and closeDialog case 5 acts on the answer.
	switch (key) {
	case -7:
		if (confirmOpen) {
			dialogChoice=0;
			dialogOpen=false;
			confirmOpen=false;
		}
		break;
	case -5:
	case 53:
		if (dialogOpen) {
			closeDialog();
			return;
		}
		if (attackTarget==-1 && lastTickTime==0L) {
			messageText="\u8fd4\u56de\u5185\u653f";
			messageSubtext="\u662f  \u5426";
			dialogOpen=true;
			confirmOpen=true;
		}
		break;
	case -4:
	case 54:
		if (confirmOpen) {
			dialogChoice=1;
		}
		break;
	case -3:
	case 52:
		dialogChoice=0;
		break;
	default:
		break;
	}
}

private void keyDefend(int key) {
	// Defense list, reached when an attack arrives at a city with generals. Marking works as on
	// the dispatch list. The star key asks for confirmation, and fire on the first option lets
	// closeDialog case 27 start the defensive battle.
	switch (key) {
	case -5:
	case 53:
		if (!dialogOpen && !confirmOpen) {
			if (!selectMode) {
				if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).dispatched) {
					MainCanvas.factions[currentCity].getUnit(cursorIndex-1).dispatched=false;
					MainCanvas.factions[currentCity].selectedCount--;
					break;
				}
				if (MainCanvas.factions[currentCity].selectedCount==MAX_SQUAD) {
					dialogOpen=true;
					break;
				}
				if (MainCanvas.factions[currentCity].getUnit(cursorIndex-1).nameIndex!=12) {
					MainCanvas.factions[currentCity].getUnit(cursorIndex-1).dispatched=true;
					MainCanvas.factions[currentCity].selectedCount++;
				}
				break;
			}
			closeDialog();
			break;
		}
		// With a card open, fire goes to closeDialog, which starts the battle when the first
		// option is confirmed.
		closeDialog();
		return;
	case -4:
	case 54:
		if (confirmOpen) {
			dialogChoice=1;
		}
		break;
	case -3:
	case 52:
		dialogChoice=0;
		break;
	case -2:
	case 56:
		if (!dialogOpen && cursorIndex<MainCanvas.factions[currentCity].updateUnitCount()) {
			cursorIndex++;
		}
		break;
	case -1:
	case 50:
		if (!dialogOpen && cursorIndex>1) {
			cursorIndex--;
		}
		break;
	case 42:
		if (!selectMode) {
			if (MainCanvas.factions[currentCity].selectedCount==0) {
				selectMode=true;
				dialogOpen=true;
				break;
			}
			if (!dialogOpen) {
				selectMode=true;
				confirmOpen=true;
			}
		}
		break;
	default:
		break;
	}
}

public boolean dismissGeneral(int city,byte index) {
	// index is 1-based like cursorIndex: the value of the general at index-1 goes to addGold, then
	// removeUnitAt(index) removes him and its result is returned.
	MainCanvas.factions[city].addGold(MainCanvas.factions[city].getUnit(index-1).value,0);
	return MainCanvas.factions[city].removeUnitAt(index);
}

public boolean hireGeneral(byte city) {
	// The candidate takes the faction's type as his formation, and the result is that of addUnit.
	pendingGeneral.formation=MainCanvas.factions[city].type;
	return MainCanvas.factions[city].addUnit(pendingGeneral);
}

// skips troop types whose tech branch has not been researched far enough
private byte nextAvailableTroop(byte troop,boolean upward) {
	// Types come in threes per branch, b*3 to b*3+2, with tier 1 open at counter 500 and tier 2 at
	// 1000. Moving up onto a locked tier jumps to the next branch's base type; moving down lands
	// on the highest open tier of the same branch. With counter(0)=600, type 2 becomes 1 going
	// down and 3 going up.
	switch (troop) {
	case 1:
		if (MainCanvas.factions[currentCity].getCounter(0)<500) {
			if (upward) {
				troop=3;
				break;
			}
			troop=0;
		}
		break;
	case 2:
		if (MainCanvas.factions[currentCity].getCounter(0)<1000) {
			if (upward) {
				troop=3;
				break;
			}
			if (MainCanvas.factions[currentCity].getCounter(0)<500) {
				troop=0;
				break;
			}
			troop=1;
		}
		break;
	case 4:
		if (MainCanvas.factions[currentCity].getCounter(1)<500) {
			if (upward) {
				troop=6;
				break;
			}
			troop=3;
		}
		break;
	case 5:
		if (MainCanvas.factions[currentCity].getCounter(1)<1000) {
			if (upward) {
				troop=6;
				break;
			}
			if (MainCanvas.factions[currentCity].getCounter(1)<500) {
				troop=3;
				break;
			}
			troop=4;
		}
		break;
	case 7:
		if (MainCanvas.factions[currentCity].getCounter(2)<500) {
			if (upward) {
				troop=9;
				break;
			}
			troop=6;
		}
		break;
	case 8:
		if (MainCanvas.factions[currentCity].getCounter(2)<1000) {
			if (upward) {
				troop=9;
				break;
			}
			if (MainCanvas.factions[currentCity].getCounter(2)<500) {
				troop=6;
				break;
			}
			troop=7;
		}
		break;
	case 10:
		if (MainCanvas.factions[currentCity].getCounter(3)<500) {
			// Type 10 becomes 9 when locked, whichever the direction.
			troop=9;
		}
		break;
	case 11:
		if (MainCanvas.factions[currentCity].getCounter(3)<1000) {
			if (upward) {
				troop=9;
				break;
			}
			if (MainCanvas.factions[currentCity].getCounter(3)<500) {
				troop=9;
				break;
			}
			troop=10;
		}
		break;
	default:
		break;
	}
	return troop;
}

private int raiseTech(int branch,int city) {
	// Adds randomInt(25,true)+25 to the branch counter, capped at 1000, and returns the amount
	// actually added. At 980 with a draw of 40, the counter is set to 1000 and 20 is returned.
	int gain=MainCanvas.randomInt(25,true)+25;
	if (gain+MainCanvas.factions[city].getCounter(branch)>1000) {
		gain=1000-MainCanvas.factions[city].getCounter(branch);
		MainCanvas.factions[city].setCounter(branch,1000);
	} else {
		MainCanvas.factions[city].addCounter(branch,gain);
	}
	return gain;
}

/**
 * Level 1 is at 500 and level 2 at 1000. Returns true only when the stored level rises; it
 * never lowers it.
 */
private boolean updateTechLevel(int branch,int progress,int city) {
	int level=0;
	if (progress>=1000) {
		level=2;
	} else if (progress>=500) {
		level=1;
	}
	if (MainCanvas.factions[city].getLevel(branch)<level) {
		MainCanvas.factions[city].setLevel(branch,(byte)level);
		return true;
	}
	return false;
}

private void doDevelop(int city) {
	// Runs develop for the player and sets the message. Results -1 and -2 leave action points
	// untouched; success spends one point and shares the new level with the other player cities.
	returnMode=2;
	int gain=develop(city,true);
	messageSubtext=null;
	if (gain==-1) {
		messageText="\u5df2\u8fbe\u6700\u5927\u503c";
	} else {
		if (gain!=-2) {
			messageText="\u7e41\u8363\u5ea6\u589e\u52a0"+gain;
			// lastChange is read again after develop's consumeFood call to fill the second line.
			messageSubtext="\u6d88\u8017\u91d1\u94b1 "+MainCanvas.factions[city].lastChange;
			detailMessage=actionLossText;
			MainCanvas.factions[city].level--;
			for (byte i=0;i<8;i++) {
				if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
					MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
				}
			}
			return;
		}
		messageText="\u4f60\u7684\u94b1\u4e0d\u591f\u4e86";
	}
}

public int develop(int city,boolean spend) {
	// With spend set, it needs non-zero food and a successful addSupplies. The gain is read from
	// lastChange before consumeFood runs and is returned; -1 means addSupplies refused and -2
	// means no food. Without spend it calls consumeSupplies and returns lastChange, or -1.
	if (spend) {
		if (MainCanvas.factions[city].food!=0) {
			if (MainCanvas.factions[city].addSupplies()) {
				int amount=MainCanvas.factions[city].lastChange;
				MainCanvas.factions[city].consumeFood();
				syncMoney();
				return amount;
			}
			return -1;
		}
		return -2;
	}
	if (MainCanvas.factions[city].consumeSupplies()) {
		return MainCanvas.factions[city].lastChange;
	}
	return -1;
}

private int doConscript(int city) {
	// Conscripts 150 for the player and turns conscript's codes into messages, writing 0 to 3 into
	// returnMode by outcome. On success morale is lowered through improveLoyalty(city,false); the
	// caller spends the action point.
	int gain=conscript(city,true,150);
	if (gain==-1) {
		messageText="\u5df2\u8fbe\u6700\u5927\u503c";
		returnMode=0;
	} else if (gain==-2) {
		messageText="\u4f60\u7684\u94b1\u4e0d\u591f\u4e86";
		returnMode=1;
	} else if (gain==-3) {
		messageText="\u6c11\u5fe0\u5ea6\u592a\u4f4e";
		returnMode=2;
	} else {
		messageText="\u5175\u529b\u589e\u52a0"+gain;
		messageSubtext="\u6c11\u5fe0\u5ea6\u51cf\u5c11"+improveLoyalty(city,false);
		detailMessage=actionLossText;
		returnMode=3;
	}
	return gain;
}

public int conscript(int city,boolean spend,int amount) {
	// With spend set, it needs non-zero food and morale of at least 70, then returns lastGoldDelta
	// from addGold(-1,amount). It returns -1 when addGold refuses, -3 for low morale and -2 for no
	// food. Without spend it tries spendGold(-1).
	if (spend) {
		if (MainCanvas.factions[city].food!=0) {
			if (MainCanvas.factions[city].morale>=70) {
				if (MainCanvas.factions[city].addGold(-1,amount)) {
					return MainCanvas.factions[city].lastGoldDelta;
				}
				return -1;
			}
			return -3;
		}
		return -2;
	}
	if (MainCanvas.factions[city].spendGold(-1)) {
		return MainCanvas.factions[city].lastGoldDelta;
	}
	return -1;
}

public int improveLoyalty(int city,boolean spend) {
	// Follows develop's pattern with raiseMorale: the gain is read before consumeFood, -1 means
	// refused and -2 means no food. Without spend it lowers morale and returns lastChange, which
	// doConscript shows as the drop.
	if (spend) {
		if (MainCanvas.factions[city].food!=0) {
			if (MainCanvas.factions[city].raiseMorale()) {
				int amount=MainCanvas.factions[city].lastChange;
				MainCanvas.factions[city].consumeFood();
				syncMoney();
				return amount;
			}
			return -1;
		}
		return -2;
	}
	if (MainCanvas.factions[city].lowerMorale()) {
		return MainCanvas.factions[city].lastChange;
	}
	return -1;
}

private void doSearch(int city) {
	// Results 0 and 1 both spend food and an action point. A found general leads to the hire
	// screen (state 11) with the first option selected; none found, or no food (-1, which spends
	// nothing), shows a message in state 8.
	int found=searchGeneral(city);
	if (found==0) {
		messageText="\u6ca1\u627e\u5230\u6b66\u5c06";
		MainCanvas.factions[city].consumeFood();
		syncMoney();
		screenState=8;
		MainCanvas.factions[city].level--;
		for (byte i=0;i<8;i++) {
			if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
				MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
			}
		}
		return;
	}
	if (found!=-1) {
		MainCanvas.factions[city].consumeFood();
		syncMoney();
		returnMode=19;
		screenState=11;
		dialogChoice=0;
		MainCanvas.factions[city].level--;
		for (byte i=0;i<8;i++) {
			if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
				MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
			}
		}
		return;
	}
	messageText="\u4f60\u7684\u94b1\u4e0d\u591f\u4e86";
	screenState=8;
}

// all player-owned cities share one treasury
private void syncMoney() {
	for (byte i=0;i<8;i++) {
		if (MainCanvas.factions[i].owner==0) {
			MainCanvas.factions[i].food=MainCanvas.factions[currentCity].food;
		}
	}
}

public int searchGeneral(int city) {
	// Returns -1 with no food, 1 with a new candidate in pendingGeneral when randomInt(10,true) is
	// below 5, and 0 otherwise.
	if (MainCanvas.factions[city].food!=0) {
		if (MainCanvas.randomInt(10,true)<5) {
			pendingGeneral=new Unit(randomName(),(byte)2);
			return 1;
		}
		return 0;
	}
	return -1;
}

private void startDismiss(int city) {
	// An empty city gets a message for state 3; otherwise dismissMode lets keyCityMenu enter state
	// 12.
	if (MainCanvas.factions[city].updateUnitCount()==0) {
		messageText="\u6ca1\u6709\u6b66\u5c06";
		dialogOpen=true;
	} else {
		messageText=null;
		returnMode=12;
		dismissMode=true;
	}
}

private void doLoyalty(int city) {
	// Same shape as doDevelop, using improveLoyalty.
	returnMode=18;
	messageSubtext=null;
	int gain=improveLoyalty(city,true);
	if (gain==-1) {
		messageText="\u5df2\u8fbe\u6700\u5927\u503c";
	} else {
		if (gain!=-2) {
			messageText="\u6c11\u5fe0\u5ea6\u589e\u52a0"+gain;
			messageSubtext="\u6d88\u8017\u91d1\u94b1 "+MainCanvas.factions[city].lastChange;
			detailMessage=actionLossText;
			MainCanvas.factions[city].level--;
			for (byte i=0;i<8;i++) {
				if (MainCanvas.factions[i].owner==0 && i!=currentCity) {
					MainCanvas.factions[i].level=MainCanvas.factions[currentCity].level;
				}
			}
			return;
		}
		messageText="\u4f60\u7684\u94b1\u4e0d\u591f\u4e86";
	}
}

private void prepareBattle(boolean playerAttacks) {
	// Fills MainCanvas.playerUnits with the marked generals and enemyUnits with new ones, then
	// shares the enemy faction's gold out as troops. defense is set to opposite values for the two
	// sides according to playerAttacks, and team to 1 for the player and 2 for the enemy.
	for (byte i=0;i<MainCanvas.factions[currentCity].units.size();i++) {
		Unit general=(Unit)MainCanvas.factions[currentCity].units.elementAt(i);
		if (general.dispatched) {
			if (!playerAttacks) {
				general.defense=2;
			} else {
				general.defense=1;
			}
			general.team=1;
			// Only generals marked as dispatched join the battle.
			// keyDispatch and keyDefend never mark troopType 12, so these lookups stay inside the
			// 12-entry tables. The faction's gold is debited by each general's value as he leaves.
			general.moveRange=moveRanges[general.nameIndex];
			general.defenseLevel=defenseLevels[general.nameIndex];
			general.attackLevel=attackLevels[general.nameIndex];
			general.armyIndex=i;
			MainCanvas.factions[currentCity].gold-=general.value;
			MainCanvas.playerUnits.addElement(general);
		}
	}
	// One enemy general per unit of the target faction, with at most MAX_SQUAD in enemyUnits. Each
	// copies the officerRank of the player general at the same position, or gets 0 when the player
	// has fewer.
	for (byte i=0;i<MainCanvas.factions[attackTarget].unitCount;i++) {
		if (MainCanvas.enemyUnits.size()<MAX_SQUAD) {
			Unit general=new Unit(randomName(),(byte)2);
			if (i<MainCanvas.playerUnits.size()) {
				general.officerRank=((Unit)MainCanvas.playerUnits.elementAt(i)).officerRank;
			} else {
				general.officerRank=0;
			}
			general.formation=MainCanvas.factions[attackTarget].type;
			// A random branch at the target's researched level for that branch; level 1 of branch
			// 2 gives type 7.
			byte troop=(byte)MainCanvas.randomInt(4,true);
			switch (MainCanvas.factions[attackTarget].levels[troop]) {
			case 0:
				troop*=3;
				break;
			case 1:
				troop=(byte)(troop*3+1);
				break;
			case 2:
				troop=(byte)(troop*3+2);
				break;
			default:
				break;
			}
			general.nameIndex=troop;
			if (!playerAttacks) {
				general.defense=1;
			} else {
				general.defense=2;
			}
			general.team=2;
			general.moveRange=moveRanges[general.nameIndex];
			general.defenseLevel=defenseLevels[general.nameIndex];
			general.attackLevel=attackLevels[general.nameIndex];
			general.armyIndex=i;
			MainCanvas.enemyUnits.addElement(general);
		}
	}
	// When gold is at least the number of generals, it is shared out in rank order: each general
	// is filled to MAX_TROOPS for his rank until gold runs out, and the one that exhausts it gets
	// the rest. Otherwise the first general takes all of it.
	if (MainCanvas.factions[attackTarget].gold>=MainCanvas.enemyUnits.size()) {
		// order enemy generals by rank, highest first, and fill them with troops in that order
		Vector order=new Vector();
		int inserted=0;
		order.addElement(new Integer(0));
		// Insertion by rank, highest first: each index goes before the first entry whose rank is
		// no higher. Ranks [1, 3, 1] give the order [1, 2, 0].
		for (byte i=1;i<MainCanvas.enemyUnits.size();i++) {
			for (byte j=0;j<order.size();j++) {
				if (((Unit)MainCanvas.enemyUnits.elementAt(i)).officerRank>=((Unit)MainCanvas.enemyUnits.elementAt(((Integer)order.elementAt(j)).intValue())).officerRank) {
					order.insertElementAt(new Integer(i),j);
					inserted=1;
					break;
				}
			}
			if (inserted==1) {
				inserted=0;
			} else {
				order.addElement(new Integer(i));
			}
		}
		int size=order.size();
		for (int i=0;i<size;i++) {
			Unit general=(Unit)MainCanvas.enemyUnits.elementAt(((Integer)order.elementAt(i)).intValue());
			// Example: gold 1500 with a cap of 1000 for both ranks gives the first general 1000
			// and the second 500, leaving gold at 0.
			if (MainCanvas.factions[attackTarget].gold<=Unit.MAX_TROOPS[general.officerRank]) {
				general.value=MainCanvas.factions[attackTarget].gold;
				MainCanvas.factions[attackTarget].gold=0;
				return;
			}
			general.value=Unit.MAX_TROOPS[general.officerRank];
			MainCanvas.factions[attackTarget].gold-=Unit.MAX_TROOPS[general.officerRank];
		}
		return;
	}
	((Unit)MainCanvas.enemyUnits.firstElement()).value=MainCanvas.factions[attackTarget].gold;
	MainCanvas.factions[attackTarget].gold=0;
}

private void closeDialog() {
	// Closes the current dialog according to screenState and, in many states, carries out what it
	// confirmed. States that return early skip the final confirmOpen reset; state 12 relies on
	// that to keep confirmOpen for keyDismiss.
	switch (screenState) {
	case 0:
	case 12:
	case 14:
		dialogOpen=false;
		messageSubtext=null;
		detailMessage=null;
		popupGeneral=null;
		pendingGeneral=null;
		// On the region screen, cancelling with the second option keeps messageText so the city
		// name stays shown.
		if (screenState!=0 || dialogChoice!=1) {
			messageText="";
		}
		if (screenState!=12) {
			confirmOpen=false;
		}
		return;
	case 4:
		// After a research step that crossed a threshold, the dialog stays open with a second
		// message: the base type name and the type now reached, such as UNIT_NAMES[3] and [4] for
		// branch 1 at level 1.
		if (upgradePending) {
			dialogOpen=true;
			messageText=Unit.UNIT_NAMES[selectedSlot*3]+"\u5347\u7ea7\u4e3a";
			messageSubtext=Unit.UNIT_NAMES[selectedSlot*3+MainCanvas.factions[currentCity].getLevel(selectedSlot)];
			upgradePending=false;
			detailMessage=null;
			break;
		}
		dialogOpen=false;
		messageText=null;
		messageSubtext=null;
		detailMessage=null;
		popupGeneral=null;
		pendingGeneral=null;
		break;
	case 5:
		messageText=null;
		messageSubtext=null;
		detailMessage=null;
		popupGeneral=null;
		pendingGeneral=null;
		dialogOpen=false;
		// The return question: the first option ends the phase, frees the map and goes back to the
		// city menu.
		if (confirmOpen) {
			if (dialogChoice==0) {
				lastTickTime=0L;
				enemyTurnIndex=0;
				mapView.releaseImages();
				mapView=null;
				marchImage=null;
				screenState=1;
				break;
			}
			dialogChoice=0;
			break;
		}
		// Once the phase is over, closing the attack dialog leads to the defense list if the city
		// has generals; otherwise the city falls.
		if (lastTickTime==0L) {
			if (MainCanvas.factions[currentCity].units.size()>0) {
				mapView.releaseImages();
				mapView=null;
				marchImage=null;
				dialogOpen=false;
				screenState=27;
				break;
			}
			// an undefended city falls to the attacker
			MainCanvas.factions[currentCity].gold=0;
			// render fills the background with mapColor, so the fallen city takes on the
			// attacker's colour. owner 1 hands it to runEnemyTurn. A random share of the
			// attacker's gold and one commander move into the city.
			MainCanvas.factions[currentCity].mapColor=MainCanvas.factions[attackTarget].mapColor;
			MainCanvas.factions[currentCity].owner=1;
			int taken=MainCanvas.randomInt(MainCanvas.factions[attackTarget].gold,true);
			MainCanvas.factions[attackTarget].gold-=taken;
			MainCanvas.factions[currentCity].gold+=taken;
			MainCanvas.factions[attackTarget].unitCount--;
			MainCanvas.factions[currentCity].unitCount++;
			currentRegion=currentCity;
			attackTarget=-1;
			messageText="\u6218\u8d25";
			dialogOpen=true;
			MainCanvas.applyBonus(currentCity,-1);
			screenState=6;
		}
		break;
	case 6:
		messageText=null;
		popupGeneral=null;
		dialogOpen=false;
		confirmOpen=false;
		// owner 0 marks player cities. When none is left, control passes to MainCanvas game
		// state 4.
		for (byte i=0;i<8;i++) {
			if (MainCanvas.factions[i].owner==0) {
				return;
			}
		}
		MainCanvas.gameState=4;
		break;
	case 9:
		dialogOpen=false;
		messageText=null;
		messageSubtext=null;
		detailMessage=null;
		popupGeneral=null;
		pendingGeneral=null;
		selectMode=false;
		break;
	case 15:
		dialogOpen=false;
		messageSubtext=null;
		detailMessage=null;
		popupGeneral=null;
		// For an attack (attackResult 3), a target with units leads to battle setup, and a target
		// with none is won at once and shown on the city choice screen.
		if (attackResult==3) {
			if (MainCanvas.factions[attackTarget].unitCount>0) {
				marchImage=null;
				mapView.releaseImages();
				mapView=null;
				prepareBattle(true);
				MainCanvas.isAttacking=true;
				MainCanvas.enemyFaction=attackTarget;
				attackTarget=-1;
				MainCanvas.playerFaction=currentCity;
				MainCanvas.gameState=MainCanvas.STATE_SETUP;
				attackResult=0;
				break;
			}
			messageText="\u6218\u80dc";
			dialogOpen=true;
			MainCanvas.gameState=5;
			screenState=6;
			MainCanvas.isAttacking=true;
			attackResult=0;
			MainCanvas.playerFaction=currentCity;
			MainCanvas.enemyFaction=currentRegion=attackTarget;
			attackTarget=-1;
		}
		break;
	case 22:
		dialogOpen=false;
		messageText=null;
		messageSubtext=null;
		detailMessage=null;
		popupGeneral=null;
		pendingGeneral=null;
		// The second option only closes. In sub mode 0 the cost is deducted from the shared
		// treasury and the general gains addedTroops with the chosen type; in sub mode 1 his value
		// becomes addedTroops.
		if (dialogChoice==1) {
			dialogChoice=0;
			break;
		}
		if (assignSubMode==0) {
			MainCanvas.factions[currentCity].food-=costTotal;
			syncMoney();
			MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value+=addedTroops;
			MainCanvas.factions[currentCity].getUnit(cursorIndex-1).nameIndex=selectedTroop;
			selectedTroop=0;
			selectedSlot=0;
			addedTroops=0;
			this.remainingTroops=0;
			costTotal=0;
			assignMode=false;
			break;
		}
		MainCanvas.factions[currentCity].getUnit(cursorIndex-1).value=addedTroops;
		assignMode=false;
		assignSubMode=0;
		break;
	case 26:
		popupGeneral=null;
		dialogOpen=false;
		confirmOpen=false;
		break;
	case 27:
		if (confirmOpen) {
			// First option: the marked defenders are prepared for a defensive battle and
			// MainCanvas takes over.
			if (dialogChoice==0) {
				cityImage=null;
				popupGeneral=null;
				prepareBattle(false);
				MainCanvas.isAttacking=false;
				MainCanvas.enemyFaction=attackTarget;
				attackTarget=-1;
				MainCanvas.playerFaction=currentCity;
				MainCanvas.gameState=MainCanvas.STATE_SETUP;
			} else {
				dialogChoice=0;
			}
		}
		selectMode=false;
		messageSubtext=null;
		detailMessage=null;
		dialogOpen=false;
		break;
	// States 2, 3, 8 and 25 fall here and return to the city menu.
	default:
		dialogOpen=false;
		messageText=null;
		messageSubtext=null;
		detailMessage=null;
		popupGeneral=null;
		pendingGeneral=null;
		returnMode=1;
		screenState=1;
		break;
	}
	confirmOpen=false;
}

private void fillRectColored(int color,int x,int y,int width,int height) {
	graphics.setColor(color);
	graphics.fillRect(x,y,width,height);
}

private void loadCityImage() {
	// If loading fails, cityImage keeps its previous value.
	try {
		cityImage=Image.createImage("/res/cityInterior.png");
	} catch (IOException ex) {}
}

private String randomName() {
	// A surname from all ten entries and a given name indexed by the sum of two randomInt(5,true)
	// draws.
	int surname=MainCanvas.randomInt(10,true);
	int given=MainCanvas.randomInt(5,true)+MainCanvas.randomInt(5,true);
	return surnames[surname]+givenNames[given];
}
}
