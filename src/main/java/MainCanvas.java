/*
 * Runs a full-screen game as a state machine driven by one thread. Each pass of run handles at
 * most one queued key through handleKey and lets updateState draw the frame for the current
 * gameState into an off-screen image; repaint then copies that image to the display. The states
 * cover the splash and title menu (8), the opening story (6), the city map handled by CityView
 * (0), battle setup, battle and result (2, 1, 3) around BattleScreen, defeat (4), the ending (7)
 * and the help pages (9). Before a battle the world is written to the "battle" record store, and
 * afterwards it is read back so the outcome can be applied. The static drawing helpers paint
 * through canvasGraphics, which the constructor creates, so it must run before any of them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key events arrive on the platform event thread. keyPressed only queues them, while keyRepeated
 * acts on BattleScreen at once; the rest of the game logic runs on gameThread inside run.
 */
public class MainCanvas extends FullCanvas
implements Runnable
{
    /**
     * Named values for gameState. updateState and handleKey also switch on the bare values 4 to
     * 10, which have no constants here.
     */
    public static final byte STATE_MENU       = 0;
    public static final byte STATE_BATTLE       = 1;
    public static final byte STATE_SETUP       = 2;
    public static final byte STATE_RESULT       = 3;
   
    public static final byte STATE_CREDITS       = 14;

    public static final byte KEY_SOFT_LEFT       = 5;
    public static final byte KEY_SOFT_RIGHT      = 4;
    public static final byte KEY_UP          = 6;
    public static final byte KEY_DOWN        = 7;
    public static final byte KEY_FIRE        = 8;
    public static final byte KEY_GAME        = 9;
    public static final byte KEY_BACK        = 10;

    private MIDlet1       midlet;
   
    private Thread gameThread;
   
    /**
     * Static so that the static toggleSound can reach it; the constructor assigns it.
     */
    public static MusicPlayer soundManager;
    public static boolean soundOn = false;
    private static Random random = new Random();
   
    private CityView mapScreen;
    private BattleScreen battleScreen;
   
    /**
     * Graphics of backBuffer, kept static so the static drawing helpers can paint with it. The
     * constructor creates it only while it is null, together with the image loading block.
     */
    private static Graphics canvasGraphics;
    /**
     * Off-screen image that every state draws into; paint does nothing but copy it to the screen.
     */
    private Image backBuffer;
    public static Image borderImage;
    public static Image borderImage1;
    public Image titleImage;
    private Image monImage;
    private Image publisherImage;
    private Image logoImage;
    private Image mboxImage;
    private Image arrowImage;
    private Image soldierImage;
   
   
    /**
     * Eight factions, indexed 0 to 7. The loops in this class read all eight entries. STATE_SETUP
     * sets every entry to null, and loadGame in STATE_RESULT builds them again.
     */
    public static Army factions[] = new Army[8];
   
    /**
     * Index 3 is the sound entry. saveMenuItems[2] and soundMenuItems[1] start from that same
     * string, and toggleSound rewrites all three together so the menus stay in step.
     */
    public static String[] mainMenuItems = {"开始游戏", "读取进度", "游戏帮助", "音乐   关", "退出游戏"};
    public static String[] saveMenuItems = {"保存游戏", mainMenuItems[2], mainMenuItems[3], mainMenuItems[4]};
    public static String[] soundMenuItems = {mainMenuItems[2], mainMenuItems[3], mainMenuItems[4]};
    private MenuController settings
        = null;
    private String[] openingStory
        = {"        赛撒国的老国王突    ",
        "  然辞世，整个王国一时  ",
        "  间四分五裂，八位掌权  ",
        "  贵族全部虎视眈眈，妄  ",
        "  想割据一方。你是老国  ",
        "  王的唯一继承人，却因  ",
        "  孤立无援被迫流浪，好  ",
        "  在有忠于老国王的势力  ",
        "  ，让你有片土地能够东  ",
        "  山再起。你必须在这仅  ",
        "  有的土地上积极发展内  ",
        "  政，扩充军队，招揽人  ",
        "  才。在最短时间内强大  ",
        "  自己，抵御住其他贵族  ",
        "  的侵犯，重新统一王国。 "};
    private String[] endingStory
        = {"        恭喜你，赛撒王国    ",
        "  终于结束分裂，得已重  ",
        "  新统一。老国王也能够  ",
        "  安息了。听臣民们在为  ", "  你欢呼！！    "};
    /**
     * Three pages of eight lines each. drawAboutPage draws the page at aboutPageIndex, and state 9
     * in handleKey moves that index with wrap-around.
     */
    public static final String aboutPages[][] = {
        {
            "==关于==", "示例发行工作室", "第一分部", "中国地区独家发行", "mobile.publisher.example", "客服电话：", "000-00000000", "support@publisher.example"
        }, {
            "内容提供：", "示例开发工作室", "第二分部", "www.developer.example", "这是款惊心动魄的战", "略游戏，情节跌宕，", "画面精致，充分体现", "玩家的施政和用兵能"
        }, {
            "力，非常耐玩。", "左方向键/4键：向左移", "右方向键/6键：向右移", "上方向键/2键：向上移", "下方向键/8键：向下移", "左软键：调出菜单", "右软键：返回", "5键：确定。"
        }
    };
   
    /**
     * Eleven names, one for each officerRank value from 0 to 10 that STATE_RESULT can assign from
     * kills.
     */
    public static String[] rankNames = {"骑士", "白银骑士", "黄金骑士", "圣战骑士", "男爵", "子爵", "伯爵", "侯爵", "公爵", "大公爵", "亲王"};

    /**
     * Set to 176 by 208 in the constructor. Every full-screen fill, centring sum and clip reset
     * uses these values.
     */
    private static int screenWidth;
    private static int screenHeight;
    private Font menuFont;
   
    /**
     * Faction indices in the range 0 to 7. playerFaction and enemyFaction choose which entries of
     * factions the battle result changes.
     */
    public static byte currentPlayer;
    public static byte enemyFaction;
    public static byte playerFaction;
   
    private DirectGraphics directGraphics;
   
    /**
     * The same Vector objects are handed to BattleScreen at setup. STATE_RESULT reads them
     * afterwards and then empties them for the next battle.
     */
    public static Vector playerUnits = new Vector(5);
    public static Vector enemyUnits = new Vector(5);
    /**
     * deadUnits holds Integer indices into the player faction's unit list. Of deadEnemyUnits only
     * the size is read in this class.
     */
    public static Vector deadUnits = new Vector();
    public static Vector deadEnemyUnits = new Vector();

    public static final byte DIR_LEFT        = 0;
    public static final byte DIR_RIGHT       = 1;

    /**
     * Target frame length in milliseconds, so the loop runs at about ten frames per second.
     */
    private static final byte frameLimit       = 100;

    private int idleTimer   = 190;
    private byte storyPage   = 0;

    /**
     * Twenty-six source rectangles in the soldier image, given by x, y, width and height.
     * drawSoldier picks one for each body part through the spriteFrame tables.
     */
    public static final byte spriteX[]            = { 0, 12, 24, 36, 48, 0, 10, 24, 32, 42, 51, 50, 15, 19, 1, 5, 10, 15, 20, 25, 30, 36, 41, 48, 53, 58 };
    public static final byte spriteY[]            = { 0, 0, 0, 0, 0, 11, 11, 11, 11, 11, 11, 15, 20, 21, 25, 25, 25, 30, 27, 27, 27, 27, 27, 25, 25, 25 };

    public static final byte spriteW[]            = { 12, 12, 12, 12, 12, 10, 14, 8, 10, 8, 12, 14, 4, 4, 4, 5, 5, 5, 5, 5, 6, 5, 7, 5, 5, 5 };
    public static final byte spriteH[]            = { 11, 11, 11, 11, 11, 12, 9, 12, 16, 13, 4, 5, 8, 7, 20, 20, 20, 15, 18, 18, 18, 18, 18, 20, 20, 20 };

    /**
     * For each frame number from 0 to 11, these tables give the rectangle index that each part
     * uses. -1 in spriteFrameB or spriteFrameF means that part is not drawn. Example: frame 6
     * gives A = 4, the 12 by 11 rectangle at (48, 0).
     */
    private static final byte spriteFrameA[]            = { 4, 0, 1, 4, 0, 2, 4, 0, 1, 3, 4, 0 };
    private static final byte spriteFrameB[]            = { 10, 10, 10, 10, 10, 10, -1, -1, -1, 10, 10, 10 };
    private static final byte spriteFrameC[]            = { 11, 11, 11, 11, 11, 11, 6, 6, 6, 11, 11, 11 };

    private static final byte spriteFrameD[]            = { 20, 21, 22, 23, 24, 25, 14, 15, 16, 17, 18, 19 };
    private static final byte spriteFrameE[]            = { 7, 9, 8, 12, 12, 12, 9, 9, 9, 12, 12, 12 };
    private static final byte spriteFrameF[]            = { -1, -1, -1, -1, -1, -1, 5, 5, 5, 13, 13, 13 };

    private static final byte NO_MARK        = 4;
    private static final byte MARK_TOP       = 0;
    private static final byte MARK_SIZE       = 4;
    /**
     * BODY_Y and FACE_Y are vertical offsets added in drawSoldier. ZERO also serves as a source
     * coordinate in drawUnitCard.
     */
    private static final byte BODY_Y        = 11;
    private static final byte HEAD_Y        = 3;
    private static final byte FACE_Y        = 15;
    private static final byte ZERO        = 0;
   
    /**
     * Per-frame offsets. legOffsetY moves the D part down from j, and bodyX and bodyY place the E
     * part together with its coloured overlays.
     */
    private static final byte legOffsetY[]  =   { 1, 1, 1, 0, 0, 0, 0, 0, 0, 4, 1, 1 };
   
    private static final byte bodyX[]             = { 12, 12, 10, 15, 15, 15, 12, 12, 12, 15, 15, 15 };
    private static final byte bodyY[]             = { 7, 6, 3, 11, 11, 11, 6, 6, 6, 11, 11, 11 };

    /**
     * Position of the F part relative to (i, j). -1 in weaponX (frames 0 to 5) skips that part.
     */
    private static final byte weaponX[]            = { -1, -1, -1, -1, -1, -1, 5, 5, 5, 15, 15, 15 };
    private static final byte weaponY[]            = { -1, -1, -1, -1, -1, -1, 6, 6, 6, 4, 4, 4 };

    /**
     * Two colours for each of eight teams, indexed by teamNumber. Graphics.setColor(int) ignores
     * the high-order byte, so only the low 24 RGB bits of these negative values take effect.
     */
    private static final int teamColors[][]          = {
                                   { -12175867, -7245811 }, { -7371234, -461629 }, { -8247182, -1411883 },
                                       { -9468004, -2167044 }, { -7245552, -600980 }, { -15119757, -13002521 },
                                   { -14725609, -12277708 }, { -8573163, -1476270 } };
   
    /**
     * Each group below lists rectangles as x, y, width and height, relative to a drawn part.
     * drawSoldier fills them in one of the two team colours. Where a group has a single value
     * instead of an array, every rectangle in that group shares it.
     */
    private static byte hatXs[]         = { 4, 1, 6 };
    private static byte hatYs[]         = { 3, 8, 8 };
    private static byte hatW          = 2;
    private static byte hatH          = 1;

    private static byte beltXs[]        = { 3, 4 };
    private static byte beltYs[]        = { 7, 4 };
    private static byte beltW[]         = { 4, 2 };
    private static byte beltH[]         = { 1, 3 };

    private static byte plumeXs[]       = { 2, 10 };
    private static byte plumeY        = 7;
    private static byte plumeW        = 2;
    private static byte plumeH        = 1;

    private static byte bannerX       = 2;
    private static byte bannerYs[]      = { 3, 4, 9 };
    private static byte bannerWs[]      = { 2, 3, 4 };
    private static byte bannerHs[]      = { 1, 5, 1 };

    private static byte flagXs[]        = { 4, 5 };
    private static byte flagYs[]        = { 3, 4 };
    private static byte flagWs[]        = { 2, 1 };
    private static byte flagHs[]        = { 1, 5 };

    private static byte shieldXs[]      = { 2, 4, 7, 3, 3 };
    private static byte shieldYs[]      = { 4, 5, 4, 9, 13 };
    private static byte shieldWs[]      = { 2, 2, 1, 3, 4 };
    private static byte shieldHs[]      = { 4, 3, 4, 4, 1 };

    private static byte swordXs[]       = { 4, 6, 6 };
    private static byte swordYs[]       = { 4, 5, 9 };
    private static byte swordWs[]       = { 3, 1, 1 };
    private static byte swordHs[]       = { 1, 3, 4 };

    private static byte spearXs[]       = { 2, 4, 2, 2 };
    private static byte spearYs[]       = { 2, 3, 7, 10 };
    private static byte spearWs[]       = { 2, 1, 3, 4 };
    private static byte spearHs[]       = { 4, 3, 3, 1 };

    private static byte bowXs[]         = { 4, 5, 5 };
    private static byte bowYs[]         = { 2, 3, 7 };
    private static byte bowWs[]         = { 2, 1, 1 };
    private static byte bowHs[]         = { 1, 3, 3 };

    private static byte crossXs[]       = { 1, 2, 3, 9, 10 };
    private static byte crossYs[]       = { 1, 2, 3, 2, 1 };
    private static byte crossWs[]       = { 1, 1, 6, 1, 1 };
    private static byte crossHs[]       = { 3, 2, 1, 2, 3 };

    private static byte helmXs[]        = { 2, 3 };
    private static byte helmYs[]        = { 1, 2 };
    private static byte helmWs[]        = { 8, 6 };
    private static byte helmH         = 1;

    private static byte armorXs[]       = { 3, 4, 9, 1, 4, 9, 12 };
    private static byte armorYs[]       = { 2, 1, 1, 4, 4, 4, 4 };
    private static byte armorWs[]       = { 8, 1, 1, 1, 1, 1, 1 };
    private static byte armorH        = 1;

    private static byte trimXs[]        = { 2, 10, 5, 2, 11, 2, 10 };
    private static byte trimYs[]        = { 1, 1, 1, 2, 2, 4, 4 };
    private static byte trimWs[]        = { 2, 2, 4, 1, 1, 2, 2 };
    private static byte trimH         = 1;

    private static byte capX          = 1;
    private static byte capY          = 2;
    private static byte capW          = 1;
    private static byte capH          = 2;

    private static byte pommelXs[]      = { 1, 2 };
    private static byte pommelY       = 1;
    private static byte pommelW       = 1;
    private static byte pommelHs[]      = { 1, 3 };

    /**
     * Both are loaded in the constructor. drawUnitIcon cuts a unit's portrait pieces from them.
     */
    public static Image unitSheet;
    public static Image faceSheet;

    /**
     * Portrait tables read by drawUnitIcon. Each unit attribute indexes one group, so the group's
     * length bounds that attribute; strength, for example, must lie in 0 to 7 to index sheetXs,
     * sheetWs, sheetHs, headOffsetX and headOffsetY.
     */
    public static int sheetXs[]            = { 0, 24, 46, 68, 96, 126, 156, 184 };
    public static byte sheetWs[]           = { 24, 22, 22, 28, 30, 30, 28, 24 };
    public static byte sheetHs[]           = { 9, 8, 8, 9, 9, 9, 9, 9 };

    public static byte headOffsetX[]          = { 3, 4, 4, 1, 0, 0, 1, 3 };
    public static byte headOffsetY[]          = { 21, 22, 22, 21, 20, 19, 21, 21 };

    /**
     * Pieces selected by unit.reach (0 to 9). All of them share the source y of rowHeight (9), and
     * portraitA and portraitB give the drawing offsets.
     */
    public static int sheetXsB[]           = { 0, 28, 48, 69, 91, 112, 130, 152, 172, 192 };
    public static byte rowHeight        = 9;
    public static byte rowWidths[]           = { 27, 20, 21, 22, 21, 18, 22, 20, 20, 18 };
    public static byte rowHeightsB[]          = { 23, 21, 21, 19, 27, 19, 20, 16, 21, 20 };
    public static byte portraitA[]         = { 1, 5, 4, 4, 4, 6, 4, 3, 5, 6 };
    public static byte portraitB[]         = { 0, 2, 2, 3, 3, 2, 0, 1, 2, 3 };

    public static byte  frameSrcX[]      = { 0, 12, 20, 26, 38, 69 };
    public static byte frameSrcY[]      = { 32, 32, 32, 32, 32, 28 };
    public static byte  frameSrcW[]      = { 12, 8, 6, 12, 14, 12 };
    public static byte  frameSrcH[]      = { 6, 6, 3, 6, 7, 11 };

    public static byte  eyeX[]         = { 9, 11, 12, 9, 8, 9 };
    public static byte  eyeY[]         = { 18, 18, 18, 17, 17, 17 };

    public static int mouthX[]         = { 116, 120, 122, 126, 130, 134, 140 };
    public static byte mouthY[]         = { 30, 30, 30, 29, 29, 29, 30 };
    public static byte mouthW[]         = { 4, 2, 4, 4, 4, 6, 4 };
    public static byte mouthH[]         = { 1, 1, 2, 2, 2, 3, 2 };

    public static byte noseX[]         = { 13, 14, 13, 13, 13, 12, 13 };
    public static byte noseY[]         = { 19, 19, 18, 18, 18, 18, 18 };

    public static int hairX[]          = { 146, 154, 162, 172, 182, 188, 196 };
    public static byte hairY[]          = { 30, 31, 29, 30, 30, 30, 30 };
    public static byte hairW[]          = { 8, 8, 10, 10, 6, 8, 10 };
    public static byte hairH[]          = { 3, 1, 3, 3, 2, 2, 2 };

    public static byte beardX[]        = { 11, 11, 10, 10, 12, 11, 10 };
    public static byte beardY[]        = { 11, 12, 10, 11, 11, 11, 10 };

    public static int neckX[]          = { 113, 123, 133, 141, 149, 157, 169, 179, 187, 199 };
    public static byte neckY[]          = { 35, 35, 35, 35, 36, 35, 36, 36, 35, 36 };
    public static byte neckW[]          = { 10, 10, 8, 8, 8, 12, 10, 8, 12, 10 };
    public static byte neckH[]          = { 3, 3, 3, 3, 3, 3, 2, 2, 3, 2 };

    public static byte earX[]          = { 10, 10, 11, 11, 11, 9, 10, 11, 9, 10 };
    public static byte earY[]          = { 13, 13, 13, 13, 14, 13, 13, 13, 13, 13 };

    /**
     * drawUnitCard reads footW and footH as source coordinates for its border tiles. footW[0] and
     * footH[0] give 0 and 16, footW[2] and footH[2] give 0 and 4.
     */
    public static byte armX[]          = { 52, 54, 57, 59, 61 };
    public static byte armY[]          = { 33, 33, 31, 34, 32 };
    public static byte handX[]         = { 2, 3, 2, 2, 4 };
    public static byte handY[]         = { 2, 2, 4, 1, 3 };

    public static byte footX[]         = { 14, 14, 13, 14, 13 };
    public static byte footY[]         = { 16, 16, 14, 17, 15 };
    public static byte footW[]         = { 0, 16, 0, 4, 20 };
    public static byte footH[]         = { 16, 3, 4, 16, 3 };
   
    /**
     * Source height of each border tile in drawUnitCard. With a 90-degree turn it becomes the
     * tile's on-screen width of 16.
     */
    public static byte portraitPad     = 16;

    /**
     * Set at setup from a faction's supplies and passed to BattleScreen, then reset to 0 after the
     * result.
     */
    public static byte targetCount   = 0;
    /**
     * Kept in a byte so saveGame and loadGame can store it in a single byte of the record.
     */
    public static byte gameState          = STATE_MENU;
    /**
     * Decides which faction's supplies set targetCount, and which branch of the result code runs
     * for a win or a loss.
     */
    public static boolean isAttacking  = false;
    public static boolean battleWon         = false;
   
    private boolean exitRequested  = false;
    private int introTicks    = 0;
   
    /**
     * When false, the title screen shows the no-record box and left and right stop moving the menu
     * cursor.
     */
    private boolean hasSaveRecord= true;
    public static int aboutPageIndex   = 0;
   
    private int menuIndex     = 0;
    /**
     * The state to return to when the help screen is left with -7.
     */
    public static byte savedState;
   
    /**
     * Queue slot flags. A slot whose flag is 0 has already been consumed.
     */
    public static final byte         FLAG_ON               = 1;
    public static final byte       FLAG_OFF              = 2;

    public static final int KEY_QUEUE_SIZE= 10;
    /**
     * Parallel ring buffer: keyFlags[n] and queuedKeys[n] describe the same event. keyHead is the
     * oldest pending slot and keyTail is the next free one.
     */
    public static int keyFlags[]   = new int[KEY_QUEUE_SIZE];
    public static int queuedKeys[]   = new int[KEY_QUEUE_SIZE];
    public static int keyHead      = 0;
    public static int keyTail      = 0;
   
    public MainCanvas(MIDlet1 midlet1)
    {
        // Face 0 and style 0 are the system face and plain style.
        menuFont = Font.getFont(0, 0, Font.SIZE_LARGE);
        // The size is fixed here instead of being taken from getWidth and getHeight, and every
        // layout constant assumes it.
        screenWidth = 176;
        screenHeight = 208;
       
        try
        {
            currentPlayer = 1;
            // Only the first construction builds the back buffer and loads the images. An
            // exception part way through leaves the later images in this block unset and is
            // swallowed.
            if(canvasGraphics == null)
            {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                canvasGraphics = backBuffer.getGraphics();
                canvasGraphics.setFont(menuFont);
                // A DirectGraphics wrapper for the same back buffer, handed to each CityView that
                // is created.
                directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);

                borderImage = Image.createImage("/res/border.png");
                titleImage = Image.createImage("/res/title.png");
                unitSheet = Image.createImage("/res/headPortrait.png");
                faceSheet = Image.createImage("/res/face.png");
                borderImage1 = Image.createImage("/res/border1.png");
               
                //logo..
                mboxImage = Image.createImage("/res/Mbox.png");
                publisherImage = Image.createImage("/res/kingsoft.png");
                logoImage = Image.createImage("/res/logo.png");
                monImage = Image.createImage("/res/mon.png");
               
                arrowImage = Image.createImage("/res/arrow.png");
            }
        }catch(Exception _ex) { }
       
       
        soundManager     = new MusicPlayer();
                // Starts in state 8 with introTicks at 0, so the first splash image is shown
                // first.
                gameState          = 8;

    }

    public void run()
    {
        // The loop runs while gameThread is this thread. stopThread sets it to null, which ends
        // the loop after the current frame; a later startThread makes a new thread while the old
        // one exits.
        Thread thread = Thread.currentThread();
        try
        {
            while(gameThread == thread)
            {
                long frameStart = System.currentTimeMillis();

                // At most one queued key is handled per frame, before the state update, so the
                // frame drawn next already reflects it.
                processKeyQueue();
                updateState();

                // serviceRepaints waits until the pending paint has run, so the next frame does
                // not draw into backBuffer while it is still being copied.
                repaint();
                serviceRepaints();

                // exitRequested is set by the title menu's exit entry. The quit call comes after
                // the frame has been shown.
                if(exitRequested)
                    midlet.quit();

                System.gc();
                // Example: a frame that took 30 ms waits 70 ms. One that took 100 ms or more only
                // yields.
                long elapsed = System.currentTimeMillis() - frameStart;
                if(elapsed < frameLimit)
                    synchronized(this)
                    {
                        // wait needs the monitor of this, hence the synchronized block. It returns
                        // after the timeout or after an earlier notify.
                        wait(frameLimit - elapsed);
                    }
                else
                    Thread.yield();
            }
        }
        catch(InterruptedException _ex)
        {
            // An interrupt ends the game thread.
            return;
        }
    }

    /**
     * Held keys repeat cursor moves only in battle. These calls run at once on the event thread
     * and bypass the key queue; repeats in any other state are ignored.
     */
    protected void keyRepeated(int keyCode)
    {
        if(gameState == STATE_BATTLE)
        {
            switch(keyCode)
            {
                case -4:
                case Canvas.KEY_NUM6:
                    battleScreen.moveCursor((byte) 3);
                    break;

                case -3:
                case Canvas.KEY_NUM4:
                    battleScreen.moveCursor((byte) 4);
                    break;

                case -2:
                case Canvas.KEY_NUM8:
                    battleScreen.moveCursor((byte) 1);
                    break;

                case -1:
                case Canvas.KEY_NUM2:
                    battleScreen.moveCursor((byte) 2);
                    break;
            }

            // While a move is being chosen, the path is recomputed and redrawn after every cursor
            // step.
            if(battleScreen.choosingMove)
            {
                battleScreen.updatePath();
                battleScreen.drawPath();
            }
        }
    }

    /**
     * Draws yellow text over a red one-pixel outline. Anchor 20 is TOP | LEFT, so (x, y) is the
     * top-left corner of the text.
     */
    private void drawText(String s, int x, int y)
    {
        // The outline goes first so the yellow text is drawn over its centre.
        drawOutline(s, x, y);
        canvasGraphics.setColor(0xe8d930);
        canvasGraphics.drawString(s, x, y, 20);
    }

  /**
   * Draws one frame for the current gameState. Several branches also change gameState, so the next
   * frame runs a different case.
   */
  private  void updateState()
    {
        switch(gameState)
        {
            // The map state hands all drawing to CityView.render.
            case STATE_MENU:
                mapScreen.render();
                break;
               
            case STATE_SETUP:
                // The save runs while gameState is still STATE_SETUP, so 2 is the value
                // STATE_RESULT reads back.
                saveGame("battle");
                mapScreen = null;
               
                if( isAttacking )
                {
                    // One hundred supplies give one unit of targetCount. Example: 750 supplies
                    // give 7. Values of 12800 or more wrap in the byte cast.
                    targetCount = (byte)(factions[ enemyFaction ].supplies / 100);
                }
                else
                {
                    targetCount = (byte)(factions[ playerFaction ].supplies / 100);
                }

                // Each faction's unit list is emptied and all eight entries are set to null. Only
                // the battle vectors stay reachable here until loadGame rebuilds the factions.
                for(byte faction = 0; faction < 8; faction++)
                {
                    factions[faction].units.removeAllElements();
                    factions[faction].units = null;
                    factions[faction] = null;
                }

                // BattleScreen draws through the shared back buffer at the fixed screen size. It
                // receives the very Vector objects that STATE_RESULT reads once the battle ends.
                battleScreen = new BattleScreen(canvasGraphics, screenWidth, screenHeight, playerUnits, enemyUnits, targetCount);
                battleScreen.playerAttacking = isAttacking;

                // The battle is drawn starting from the next frame.
                gameState = STATE_BATTLE;
                break;

            case STATE_BATTLE:
                battleScreen.render();
                break;

            case STATE_RESULT:
                // activeUnit is cleared before the screen is dropped.
                battleScreen.activeUnit = null;
               
                battleScreen = null;
                // Restores the world saved at setup, including gameState as 2 and the CityView
                // statics. Every later step in this branch works on the newly read faction
                // objects.
                loadGame("battle");
               
                // The saved selectedRegion becomes the current player.
                currentPlayer = CityView.selectedRegion;
               
                if(battleWon)
                {
               
                    for(byte u = 0; u < playerUnits.size(); u++)
                    {
                        // Each battle unit's armyIndex holds its index in the player faction's unit list.
                        // Its kills and value are copied back onto that stored unit.
                        Unit unit = (Unit)factions[ playerFaction ].units.elementAt(((Unit)playerUnits.elementAt(u)).armyIndex);

                        // Example: 3500 kills gives officerRank 5. Below 500 kills the rank is left
                        // as it was.
                        unit.kills = ((Unit)playerUnits.elementAt(u)).kills;
                        unit.value = ((Unit)playerUnits.elementAt(u)).value;
                       
                        // officer rank follows the accumulated kills
                        if(unit.kills >= 8400)
                            unit.officerRank = 10;
                        else
                        if(unit.kills >= 7200)
                            unit.officerRank = 9;
                        else
                        if(unit.kills >= 6100)
                            unit.officerRank = 8;
                        else
                        if(unit.kills >= 5000)
                            unit.officerRank = 7;
                        else
                        if(unit.kills >= 4000)
                            unit.officerRank = 6;
                        else
                        if(unit.kills >= 3100)
                            unit.officerRank = 5;
                        else
                        if(unit.kills >= 2300)
                            unit.officerRank = 4;
                        else
                        if(unit.kills >= 1600)
                            unit.officerRank = 3;
                        else
                        if(unit.kills >= 1000)
                            unit.officerRank = 2;
                        else
                        if(unit.kills >= 500)
                            unit.officerRank = 1;
                    }

                    // Each entry is an index into the player faction's unit list, and they are
                    // removed in list order.
                    if(deadUnits.size() > 0)
                    {
                       
                        for(int i = 0; i < deadUnits.size(); i++)
                            factions[ playerFaction ].units.removeElementAt(((Integer)deadUnits.elementAt(i)).intValue());

                    }
                   
                    // An attacking win empties the enemy faction and gives it the player's
                    // mapColor, type and owner 0.
                    if(isAttacking)
                    {
                        resetEnemyFaction();
                    }else
                    {
                        // When defending and winning, the enemy's unit count drops by the number
                        // of enemy units lost.
                        factions[ enemyFaction ].unitCount -= deadEnemyUnits.size();
                    }
                    // After either kind of win the player faction is settled: dispatched units are
                    // cleared, or moved when attacking, and its gold is raised.
                    swapUnitsAfterBattle();
                }else
                {
                    if(!isAttacking)
                    {
                        // When defending and losing, the player's city is rebuilt from the surviving
                        // attackers. It takes mapColor and type from the enemy faction, and its
                        // gold becomes the sum of their values.
                        factions[ playerFaction ].units.removeAllElements();
                        factions[ playerFaction ].gold = 0;
                        factions[ playerFaction ].mapColor = factions[ enemyFaction ].mapColor;                       
                        factions[ playerFaction ].owner = 1;
                        factions[ playerFaction ].type = factions[ enemyFaction ].type;
                       
                        // All four branch levels and counters of the lost faction are reset.
                        for(byte branch = 0; branch < 4; branch++)
                        {
                            factions[ playerFaction ].levels[ branch ] = 0;
                            factions[ playerFaction ].counters[ branch ] = 0;
                        }
                       
                        // The survivors now sit in the player faction's slot, so they are taken
                        // off the enemy's count.
                        factions[ enemyFaction ].unitCount -= enemyUnits.size();
                       
                        for(byte u = 0; u < enemyUnits.size(); u++)
                        {
                            factions[ playerFaction ].units.addElement(enemyUnits.elementAt(u));
                            factions[ playerFaction ].gold += ((Unit)enemyUnits.elementAt(u)).value;
                        }
                    }else
                    {
                        // Attacking and losing: the enemy's count drops by its losses, and the
                        // values of its survivors are added to its gold.
                        if(deadEnemyUnits.size() > 0)
                            factions[ enemyFaction ].unitCount -= deadEnemyUnits.size();
                   
                        for(byte u = 0; u < enemyUnits.size(); u++)
                            factions[ enemyFaction ].gold += ((Unit)enemyUnits.elementAt(u)).value;
                   
                        // The player's dead units are removed by index, and the remaining units'
                        // values are then added to the player's gold.
                        for(byte i = 0; i < deadUnits.size(); i++)
                            factions[ playerFaction ].units.removeElementAt(((Integer)deadUnits.elementAt(i)).intValue());

                            for(byte u = 0; u < factions[ playerFaction ].units.size(); u++)
                                factions[ playerFaction ].gold += ((Unit)factions[ playerFaction ].units.elementAt(u)).value;

                    }
                    // Defeat is shown only if no faction has owner 0. Otherwise the last
                    // such faction becomes current and player faction, and play goes back to the
                    // map. That faction's level drops by one while it is above its maxActionPoints.
                    gameState = 4;
                       
                       
                    // The loop keeps the highest index whose owner is 0. Example: owner 0 at
                    // indices 2 and 5 makes faction 5 the player.
                    for(byte faction = 0; faction < 8; faction++)
                    {
                        if(factions[faction].owner == 0)
                        {
                            playerFaction = faction;
                            currentPlayer = faction;
                            gameState          = STATE_MENU;
                            // At most one level is taken off per result, and only while level is
                            // above maxActionPoints.
                            if(factions[ faction ].level > factions[ faction ].maxActionPoints)
                                factions[ faction ].level--;
                                                   
                        }
                    }
                   
                }
                // The battle lists are emptied so the next setup starts from nothing.
                playerUnits.removeAllElements();
                enemyUnits.removeAllElements();

                deadEnemyUnits.removeAllElements();
                deadUnits.removeAllElements();

                targetCount = 0;

                // For a return to the map, the map screen is rebuilt for the first faction with
                // owner 1. If there is none, state 7 shows the closing story in
                // endingStory.
                if(gameState != 4)
                {
                    // After a win gameState still holds the 2 read by loadGame, so this block
                    // runs. After a loss it runs only when the loop above set STATE_MENU. The
                    // index found is used only for the test, since the map opens on playerFaction.
                    for(byte faction = 0; faction < 8; faction++)
                    {
                        if(factions[faction].owner == 1)
                        {
                            // A new CityView replaces the one dropped at setup. It opens on the
                            // player faction in screenState 6 with the region map, and the music
                            // follows soundOn.
                            mapScreen = new CityView(directGraphics, canvasGraphics, screenWidth, screenHeight);
                            mapScreen.enterCity(playerFaction);
                            if(soundOn)
                                soundManager.play(0, -1);
                            else
                                soundManager.stopAll();
                            gameState = STATE_MENU;
                            mapScreen.screenState = 6;
                            mapScreen.openRegionMap();

                            // Returning skips the fall-through to state 7 below.
                            return;
                        }
                    }

                    // No faction has owner 1, so the ending story comes next.
                    gameState = 7;
                }

                break;
               
            // The defeat screen is redrawn every frame until handleKey's case 4 sends any key to
            // the title.
            case 4:
                battleScreen = null;
                mapScreen = null;
               
                canvasGraphics.setColor(0x000000);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                canvasGraphics.setColor(0xffffff);
                // The label sits near the centre: 176 / 2 - 24 = 64 and 208 / 2 - 8 = 96.
                drawText("失败了", screenWidth / 2 - 24, screenHeight / 2 - 8);
               
                break;
           
            // This reaches the same outcome as an attacking win without a battle: the enemy faction is
            // taken over and the player's dispatched units move into it. It needs mapScreen to exist,
            // since it continues on the current map unless no faction has owner 1.
            case 5:
                resetEnemyFaction();
                swapUnitsAfterBattle();
               
                for(byte faction = 0; faction < 8; faction++)
                {
                    if(factions[faction].owner == 1)
                    {
                        // The map moves on to the faction that was just taken.
                        mapScreen.currentCity = enemyFaction;
                        gameState = STATE_MENU;
                        return;

                    }
                }

                gameState = 7;
               
                break;
               
            // Opening story. Keys -7, -5 and 5 in handleKey turn the page, and a second press
            // starts a new world.
            case 6:
                canvasGraphics.setColor(0x000000);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

                if(storyPage == 0)
                {
                    canvasGraphics.setColor(0xffffff);
                    for(byte line = 0; line < 9; line++)
                        canvasGraphics.drawString(openingStory[line], 0, 16 + line * 18, 20);
                }else if(storyPage == 1){
                                 
                                        canvasGraphics.setColor(0xffffff);
                                        for(byte line = 9; line < openingStory.length; line++)
                                                canvasGraphics.drawString(openingStory[line], 0, 16 + (line - 9) * 18, 20);
                                      
                }
               
                canvasGraphics.setColor(0x000000);
                // Black strip from y 190 (0xbe) to the bottom, behind the label at (128, 192).
                canvasGraphics.fillRect(0, 0xbe, 176, 208);
                this.drawText("跳过", 128, 192);

                break;
           
            case 7:

                battleScreen = null;
                mapScreen = null;
                                // Loaded only while null and released by handleKey's case 7. A
                                // failed load is ignored.
                                try {if (soldierImage == null) soldierImage = Image.createImage("/res/soilder.png");}catch(IOException e){};
                                canvasGraphics.setColor(0x000000);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                canvasGraphics.setColor(0xffffff);
                // Five ending lines at y = 5 + 18 * line, from 5 to 77.
                for(byte line = 0; line < endingStory.length; line++)
                    canvasGraphics.drawString(endingStory[line], 5, 5 + line * 18, 20);

                break;
               
            case 8:
                canvasGraphics.setColor(0xffffff);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
               
                // Each test below also increments introTicks, so a frame adds one tick per test it
                // reaches. Phase 1 steps by 1 (20 frames), phase 2 by 2 (ticks 22 to 40, 10
                // frames) and phase 3 by 3 (43 to 82, about 13 frames). After that the title adds
                // 3 per frame.
                if(introTicks++ < 20){
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
                    canvasGraphics.drawImage(monImage, screenWidth >> 1, screenHeight >> 1,3);
                // The prompt is shown only when introTicks modulo 4 is below 2, which makes it
                // blink.
                if(introTicks % 4 < 2)
                    drawText("按任意键继续", screenWidth / 2 - 48, 170);
                    return;
                }

                if(introTicks++ < 40){
                    canvasGraphics.drawImage(mboxImage, 2, 2, 20);
                    canvasGraphics.drawImage(publisherImage, screenWidth >> 1, screenHeight >> 1,3);
                if(introTicks % 4 < 2)
                    drawText("按任意键继续", screenWidth / 2 - 48, 170);
                    return;
                }

                if(introTicks++ < 80){
                    canvasGraphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,3);
                if(introTicks % 4 < 2)
                    drawText("按任意键继续", screenWidth / 2 - 48, 170);
                    return;
                }
                
                   if(introTicks >= 80)
                {
                    canvasGraphics.drawImage(titleImage, 0, 0, 20);
                    
                    // Only the selected menu entry is shown. Left and right change it through
                    // handleKey.
                    drawText(mainMenuItems[menuIndex], 56, 174);
           
                    // The left arrow shifts left by 0 or 1 pixel at random each frame. The right
                    // one, mirrored to point the other way, shifts right by the same amount.
                    canvasGraphics.drawImage(arrowImage, 43 - randomInt(2, true), 177, 20);
                        drawSprite(canvasGraphics, arrowImage, 126 + randomInt(2, true), 177, 0, 0, 7, 10, 20, true, false, false, 0);
                    if(!hasSaveRecord)
                                        {
                        // With a null unit the card draws only its background and border, as a box
                        // for the message.
                        drawUnitCard(16,72, null);
                                            drawText("没有记录", 60, 84);
                                        }
                   
                }
                break;
                              
            case 9:
                // Draws the help page selected by aboutPageIndex.
                drawAboutPage(aboutPages);
               
                break;

            case 10:
                battleScreen = null;
                // Any pending battle screen is dropped and the title is shown again.
                resetToTitle();
                break;
        }
    }

    /**
     * Settles the player faction after a battle. Wounded units lose the flag. When attacking, they
     * also move into the taken enemy faction and add their value to its gold.
     */
    private void swapUnitsAfterBattle()
    {
        // Every dispatched unit has its flag cleared. When attacking it is also moved to the enemy
        // faction, whose gold rises by the unit's value.
        for(byte u = 0; u < factions[ playerFaction ].units.size(); u++)
        {
            if(((Unit)factions[ playerFaction ].units.elementAt(u)).dispatched)
            {
                ((Unit)factions[ playerFaction ].units.elementAt(u)).dispatched = false;
               
                if(isAttacking)
                {
                    factions[ enemyFaction ].units.addElement(factions[ playerFaction ].units.elementAt(u));
                    factions[ enemyFaction ].gold += ((Unit)factions[ playerFaction ].units.elementAt(u)).value;
                    factions[ playerFaction ].units.removeElementAt(u);
                    // Removal shifts the next unit into slot u, so u steps back to check it.
                    // Example: in [A dispatched, B], A moves out, u goes to -1 and then 0, and B
                    // is checked.
                    u--;
                }

            }
        }

        // The remaining units' values are added on top of the player faction's existing gold.
        for(byte u = 0; u < factions[ playerFaction ].units.size(); u++)
            factions[ playerFaction ].gold += ((Unit)factions[ playerFaction ].units.elementAt(u)).value;

        if(isAttacking)
        {
            // The player's food is read before the loop, which may also add to the player faction.
            // The taken faction then receives the pre-transfer amount.
            int tmpFood = factions[ playerFaction ].food;
           
            for(byte faction = 0; faction < 8; faction++)
                if(factions[faction].owner == 0 && faction != enemyFaction)
                    factions[ faction ].addFood(factions[ enemyFaction ].food );

                                factions[ enemyFaction ].addFood(tmpFood);
        }
    }

    /**
     * Empties the enemy faction, copying mapColor and type from the player and setting
     * owner to 0, then gives the player faction a bonus of 1.
     */
    private void resetEnemyFaction()
    {

        factions[ enemyFaction ].units.removeAllElements();
        factions[ enemyFaction ].gold = 0;
        factions[ enemyFaction ].mapColor = factions[ playerFaction ].mapColor;
        factions[ enemyFaction ].owner = 0;
        factions[ enemyFaction ].unitCount = 0;
        factions[ enemyFaction ].morale = 0;
        factions[ enemyFaction ].supplies = 0;

        factions[ enemyFaction ].type = factions[ playerFaction ].type;
       
        // All four branch levels and counters of the taken faction are reset.
        for(byte branch = 0; branch < 4; branch++)
        {
            factions[ enemyFaction ].levels[ branch ] = 0;
            factions[ enemyFaction ].counters[ branch ] = 0;
        }

        // The enemy faction now has owner 0, so applyBonus copies the player's raised level and
        // maxActionPoints onto it as well.
        applyBonus(playerFaction, 1);

    }
   
    /**
     * Raises a faction's maxActionPoints and level by delta and copies both to every other faction
     * with owner 0. The exclusion test names MainCanvas.playerFaction, so that value is the
     * one excluded, not necessarily the faction passed in.
     */
    public static void applyBonus(int faction, int delta)
    {
        factions[ faction ].maxActionPoints += delta;
        factions[ faction ].level += delta;

                    // Example: faction level 3 and maxActionPoints 3 with delta 1 become 4 and 4.
                    // Every other faction with owner 0, other than playerFaction, is then set to 4
                    // and 4 whatever its own values were.
                    for(byte other = 0; other < 8; other++)
                        if(factions[other].owner == 0 && other != MainCanvas.playerFaction)
                        {
                                factions[ other ].level = factions[ faction ].level;
                                factions[ other ].maxActionPoints = factions[ faction ].maxActionPoints;
                        }
    }

    /**
     * Four red copies shifted by one pixel up, down, right and left form a plus-shaped outline
     * around the text drawn over them.
     */
    private void drawOutline(String s, int x, int y)
    {
        canvasGraphics.setColor(0xff0000);
        canvasGraphics.drawString(s, x, y + 1, 20);
        canvasGraphics.drawString(s, x, y - 1, 20);
        canvasGraphics.drawString(s, x + 1, y, 20);
        canvasGraphics.drawString(s, x - 1, y, 20);
    }

    /**
     * Reads the single record written by saveGame into the CityView statics, gameState and all
     * eight factions. The read order must match saveGame field for field.
     */
    private boolean loadGame(String name)
    {
        RecordStore rs = null;
        // listRecordStores returns null when this suite has no record stores at all.
        if(RecordStore.listRecordStores() == null)
            return false;
        try
        {
            // With createIfNecessary false, a missing store throws a RecordStoreException. rs then
            // stays null and the method returns false.
            rs = RecordStore.openRecordStore(name, false);

            // saveGame recreates the store before adding its one record, so that record has ID 1.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

            // gameState itself comes from the save. Callers react to it; a state of 2 is turned
            // into the map by the load menu.
            gameState = stream.readByte();
            CityView.returnMode = stream.readByte();
           
            CityView.currentCity = stream.readByte();
            CityView.selectedRegion = stream.readByte();
           
            // The title and category come first because saveGame writes them in that order for the
            // constructor.
            CityView.defaultGeneral =  new Unit (stream.readUTF(), stream.readByte());            
            CityView.defaultGeneral.strength = stream.readByte();
            CityView.defaultGeneral.reach = stream.readByte();
            CityView.defaultGeneral.agility = stream.readByte();
            CityView.defaultGeneral.accuracy = stream.readByte();
            CityView.defaultGeneral.initiative = stream.readByte();
            CityView.defaultGeneral.count = stream.readByte();
            int i;
          for(i = 0; i < 8; i++)
          {
             // The faction name and its mapColor int are the first two values of each faction
             // block.
             factions[ i ] = new Army(stream.readUTF(), stream.readInt());
             factions[ i ].monthPhase = stream.readByte();
              factions[ i ].level = stream.readByte();
              factions[ i ].gold = stream.readInt();
              factions[ i ].supplies = stream.readInt();
              factions[ i ].food = stream.readInt();
             
              factions[ i ].owner = stream.readInt();
              factions[ i ].morale = stream.readInt();
             
              // saveGame writes level and monthPhase twice, so they are read twice here; both
              // copies hold the same values.
              factions[ i ].level = stream.readByte();
              factions[ i ].monthPhase = stream.readByte();
              factions[ i ].type = stream.readByte();
              factions[ i ].maxActionPoints = stream.readByte();

              // Four entries, each an int counter followed by a byte level.
              for(int y = 0; y < 4; y++)
              {
                factions[ i ].counters[y] = stream.readInt();
                   factions[ i ].levels[y] = stream.readByte();
              }
               
              factions[ i ].unitCount = stream.readByte();
              // The unit count is stored as an int ahead of the units and sizes the new Vector.
              int unitSize = stream.readInt();

              factions[ i ].units = new Vector(unitSize);
              for(int u = 0; u < unitSize; u++){
                  Unit unit = new Unit(stream.readUTF(), (byte) 2);
                    unit.ability = stream.readByte();
                    unit.nameIndex = stream.readByte();
                unit.value = stream.readInt();
                unit.count = stream.readInt();
                unit.category = stream.readByte();
                unit.kills = stream.readInt();
                unit.officerRank = stream.readByte();
                unit.dispatched = stream.readBoolean();
                unit.formation = stream.readByte();
                unit.strength = stream.readByte();
                unit.agility = stream.readByte();
                unit.accuracy = stream.readByte();
                unit.durability = stream.readByte();
                unit.initiative = stream.readByte();
                unit.reach = stream.readByte();               
                factions[ i ].units.addElement(unit);
                unit = null;
              }
        }

            stream.close();
            rs.closeRecordStore();

            return true;

        }
        catch(RecordStoreException _ex)
        {
            // Only a failure before the store opened returns false.
            if(rs == null)
                return false;
        }catch(IOException _i)
        {
            _i.printStackTrace();
        }
    return true;
    }

    /**
     * Writes gameState, the CityView statics and all eight factions with their units to the named
     * store. loadGame reads them back in the same order, so adding a field needs matching changes
     * in both.
     */
    public static void  saveGame(String name)
    {
        try
        {
                // Deleting first means the new store holds one record with ID 1. The exception for
                // a missing store is ignored.
                RecordStore.deleteRecordStore(name);
        }catch(Exception _ex){
        }

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
           
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);

            stream.writeByte(gameState);
            stream.writeByte(CityView.returnMode);
            stream.writeByte(CityView.currentCity);
            stream.writeByte(CityView.selectedRegion);
            // loadGame passes the title and category straight to the Unit constructor.
            stream.writeUTF(CityView.defaultGeneral.title);
            stream.writeByte(CityView.defaultGeneral.category);
            stream.writeByte(CityView.defaultGeneral.strength);
            stream.writeByte(CityView.defaultGeneral.reach);
            stream.writeByte(CityView.defaultGeneral.agility);
            stream.writeByte(CityView.defaultGeneral.accuracy);
            stream.writeByte(CityView.defaultGeneral.initiative);
            stream.writeByte(CityView.defaultGeneral.count);
            int i;
          for(i = 0; i < 8; i++)
          {
              stream.writeUTF(factions[ i ].name);
              stream.writeInt(factions[ i ].mapColor);
              stream.writeByte(factions[ i ].monthPhase);
              stream.writeByte(factions[ i ].level);
              stream.writeInt(factions[ i ].gold);
              stream.writeInt(factions[ i ].supplies);
              stream.writeInt(factions[ i ].food);
             
              stream.writeInt(factions[ i ].owner);
              stream.writeInt(factions[ i ].morale);
             
              stream.writeByte(factions[ i ].level);
              stream.writeByte(factions[ i ].monthPhase);
              stream.writeByte(factions[ i ].type);
              stream.writeByte(factions[ i ].maxActionPoints);

              for(int y = 0; y < 4; y++)
              {
                stream.writeInt(factions[ i ].counters[y]);
                   stream.writeByte(factions[ i ].levels[y]);
              }
               
              stream.writeByte(factions[ i ].unitCount);
                                          
              // The unit count goes ahead of the units so loadGame knows how many to read.
              stream.writeInt(factions[ i ].units.size());
                for(int u = 0; u < factions[ i ].units.size(); u++){
                    stream.writeUTF(((Unit)factions[i].units.elementAt(u)).title);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).ability);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).nameIndex);
                    stream.writeInt(((Unit)factions[i].units.elementAt(u)).value);
                    stream.writeInt(((Unit)factions[i].units.elementAt(u)).count);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).category);
                    stream.writeInt(((Unit)factions[i].units.elementAt(u)).kills);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).officerRank);
                    stream.writeBoolean(((Unit)factions[i].units.elementAt(u)).dispatched);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).formation);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).strength);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).agility);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).accuracy);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).durability);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).initiative);
                    stream.writeByte(((Unit)factions[i].units.elementAt(u)).reach);
                }
          }

            stream.flush();
            byte[] data = baos.toByteArray();

            // One record holds the whole state. A RecordStoreException is swallowed, which can
            // leave the store deleted or empty.
            rs.addRecord(data, 0, data.length);

            baos.close();
            stream.close();
            rs.closeRecordStore();
           
        }
        catch(RecordStoreException _ex){
        }catch(IOException _i){
            _i.printStackTrace();
        }
    }

    /**
     * Clears the screen and draws the current page's lines at y = 27 + 20 * i, so eight lines run
     * from 27 to 167.
     */
    private void drawAboutPage(String pages[][])
    {
        canvasGraphics.setColor(0x000000);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(0xffffff);
        for(int i = 0; i < pages[aboutPageIndex].length; i++)
            canvasGraphics.drawString(pages[aboutPageIndex][i], 18, 27 + 20 * i, 20);

        // A turned arrow bobbing by 0 or 1 pixel marks that a further page follows. The last page
        // shows none.
        if(aboutPageIndex + 1 < pages.length)
        drawSprite(canvasGraphics, arrowImage, screenWidth - 18, screenHeight - 15 + randomInt(2, true), 0, 0, 7, 10, 20, false, false, true, 90);
    }

    /**
     * Neither argument is read; the method only sets the colour to white.
     */
    private void drawPlaceholder(String as[], byte byte0)
    {
        
        canvasGraphics.setColor(0xffffff);
    }

    /**
     * Flips soundOn, starts or stops the music, and rewrites the sound label in all three menus.
     */
    public static void toggleSound()
    {
        soundOn = !soundOn;
        if(soundOn)
        {
            soundManager.play(0, -1);
            // The three arrays hold separate references, so each must be assigned for every menu
            // to show the new label.
            soundMenuItems[1] = saveMenuItems[2] = mainMenuItems[3] = "音乐   开";
                 
        }
        else
        {
            soundManager.stopAll();
            soundMenuItems[1] = saveMenuItems[2] = mainMenuItems[3] = "音乐   关";
                 
        }
    }

    /**
     * Reloads the title and arrow images, since titleImage is set to null when a game starts.
     * introTicks is not reset, so the next frame of state 8 goes straight to the title menu and
     * skips the splash images, which were also nulled.
     */
    private void resetToTitle()
    {
       try {
            titleImage = Image.createImage("/res/title.png");
        arrowImage = Image.createImage("/res/arrow.png");
       }catch(IOException _ioe){}
        gameState = 8;
        storyPage = 0;
        idleTimer = 190;
    }

    /**
     * Applies one queued key for the current gameState. It is called only from processKeyQueue on
     * the game thread.
     */
    private void handleKey(int keyCode)
    {
        switch(gameState)
        {
        case STATE_MENU:
            // Map and battle input go to their own screens.
            mapScreen.handleKey(keyCode);

            break;

        case STATE_BATTLE:
                battleScreen.onKey(keyCode);

            break;

        case 4:
            resetToTitle();
            break;
       
        case 6:
                switch(keyCode)
                {
                    case -7:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if(storyPage == 0)
                            storyPage = 1;
                        else
                        {
                            // A fresh world is built only after the second page of the story.
                            mapScreen = new CityView(directGraphics, canvasGraphics, screenWidth, screenHeight);
                            mapScreen.initWorld();
                            gameState = STATE_MENU;
                        }

                        break;

                    default:
                        break;
                }

                break;
       
        case 7:
            battleScreen = null;
            // Releasing the image lets the next visit to state 7 load it again.
            soldierImage = null;
            resetToTitle();
            break;
           
        case 8:
            // a key press skips the remaining part of the current splash screen
            if(introTicks < 20)
            {
                introTicks = 20;
                return;
            }
            if(introTicks < 40)
            {
                introTicks = 40;
                return;
            }
            if(introTicks < 80)
            {
                introTicks = 80;
                return;
            }
           
            switch(keyCode)
            {
                case -4:
                case Canvas.KEY_NUM6:
                    // Navigation works only while hasSaveRecord is true, so while the no-record
                    // box shows the cursor stays on the load entry. Example with five entries:
                    // right from 4 goes to 0, left from 0 goes to 4.
                    if(hasSaveRecord)
                    if(menuIndex < mainMenuItems.length - 1)
                        menuIndex++;
                    else
                        menuIndex = 0;
                    break;

                case -3:
                case Canvas.KEY_NUM4:
                    if(hasSaveRecord)
                    if(menuIndex == 0)
                        menuIndex = mainMenuItems.length - 1;
                    else
                        menuIndex--;

                    break;

                case -5:
                case Canvas.KEY_NUM5:
                    switch(menuIndex)
                    {
                        case 0:
                            // Starting a game drops the splash and title images. resetToTitle
                            // reloads only the title and arrow.
                            mboxImage = null;
                            publisherImage= null;
                            logoImage= null;
                            monImage= null;
                            titleImage = null;
                           
                            gameState = 6;
                            break;

                        case 1:
                            // The first press after a failed load only hides the box again.
                            if(!hasSaveRecord)
                            {
                                hasSaveRecord = true;
                                return;
                            }

                            // The CityView exists before loading, so its screenState can be set
                            // from the returnMode that loadGame restores.
                            mapScreen = new CityView(directGraphics, canvasGraphics, screenWidth, screenHeight);
                            if(loadGame("empire"))
                            {
                                mboxImage = null;
                                publisherImage= null;
                                logoImage= null;
                                monImage= null;
                                titleImage = null;
                               
                                currentPlayer = CityView.selectedRegion;
                                mapScreen.screenState = CityView.returnMode;
                                // A save taken during battle setup reopens as the map.
                                if(gameState == STATE_SETUP)
                                    gameState = STATE_MENU;
                            } else
                            {
                                mapScreen = null;
                                // The box appears on the next title frame.
                                hasSaveRecord = false;
                            }
                            break;

                        case 2:
                            // Holds 8 here, so -7 on the help screen returns to the title.
                            savedState = gameState;
                            gameState = 9;
                            break;

                        case 3:
                            toggleSound();
                            break;

                        case 4:
                            soundManager.stopAll();
                            // run calls midlet.quit after the current frame.
                            exitRequested = true;
                            break;
                    }
                    break;
            }
            break;

        case 9:
            switch(keyCode)
            {
                // -2 moves to the next help page and -1 to the previous one, both with wrap-around
                // over the three pages; -7 leaves.
                case -2:
                    if(aboutPageIndex < aboutPages.length - 1)
                        aboutPageIndex++;
                    else
                        aboutPageIndex = 0;
                    break;

                case -1:
                    if(aboutPageIndex == 0)
                        aboutPageIndex = aboutPages.length - 1;
                    else
                        aboutPageIndex--;
                    break;

                case -7:
                    gameState = savedState;
                    break;
            }


            break;
        }
    }

    /**
     * Only the listed codes are queued; any other key is dropped. This runs on the event thread,
     * and the game thread handles the event later.
     */
    protected void keyPressed(int keyCode)
    {
            switch(keyCode)
            {
            case -4:
            case -3:
            case -2:
            case -1:
            case -5:
            case -6:
            case -7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                queueKey(FLAG_ON, keyCode);
                break;
            }
    }

    // ring buffer of pending key events; the oldest entry is dropped when full
    private void queueKey(int flag, int keyCode)
    {
        // flag is FLAG_ON or FLAG_OFF. If the advanced tail meets
        // the head, the head moves on and the oldest entry is lost. At most 9 of the 10 slots
        // therefore hold pending events, and head == tail always means empty.
        keyFlags[keyTail] = flag;
        queuedKeys[keyTail] = keyCode;
        keyTail++;
        if(keyTail > keyFlags.length - 1)
            keyTail = 0;
        if(keyTail == keyHead)
        {
            keyHead++;
            if(keyHead > keyFlags.length - 1)
                keyHead = 0;
        }
    }

    /**
     * Clears the flag at the head slot. With singleKey set it also advances the head, removing the
     * event. A slot whose flag is already 0 is left unchanged.
     */
    public static void consumeKey(boolean singleKey)
    {
        if(keyFlags[keyHead] != 0)
        {
            keyFlags[keyHead] = 0;
            if (singleKey) {
                keyHead++;
                if(keyHead > keyFlags.length - 1)
                    keyHead = 0;
            }
        }
    }
    /**
     * Handles only the oldest pending event, and only when its flag is FLAG_ON.
     */
    private void processKeyQueue()
    {
        if(keyHead != keyTail)
        {
            if(keyFlags[keyHead] == FLAG_ON)
            {
                handleKey(queuedKeys[keyHead]);
                consumeKey(true);
            } else
            if(keyFlags[keyHead] == FLAG_OFF) ;
        }
    }
   
    protected void paint(Graphics g)
    {
        // Anchor 20 is TOP | LEFT, so the back buffer covers the screen from its corner.
        g.drawImage(backBuffer, 0, 0, 20);
    }

    public void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void stopThread()
    {
        gameThread = null;
    }
    /**
     * Draws a 144 by 77 card at (x, y): a brown fill, the optional unit portrait and title, then
     * border tiles and corners on top. With a null unit only the fill and border are drawn.
     */
    public static void drawUnitCard(int x, int y, Unit unit)
    {
       
        canvasGraphics.setColor(0xa58655);
        canvasGraphics.fillRect(x, y, 144, 77);
       
        if(unit != null)
        {
            drawUnitIcon(unit, x + 8, y + 16, 0);
       
            canvasGraphics.setColor(0x000000);
            canvasGraphics.drawString(unit.title, x + 8, y + 48, 20);
        }
       
        // Seven tiles along the top and seven along the bottom. Each is the 4 by 16 source at (0,
        // 19), turned 90 degrees into a 16 by 4 strip, and they run from x + 16 to x + 128.
        for(int i = 0; i < 7; i++)
        {
            drawSprite(canvasGraphics, borderImage1, x + 16 + i * 16, y, footW[2], 19, footH[2], portraitPad, 20, false, false, true, 90);
            drawSprite(canvasGraphics, borderImage1, x + 16 + i * 16, y + 77, footW[2], 19, footH[2], portraitPad, 20, false, false, true, 90);
           }
           
           // Three 4 by 16 side tiles from y + 16 to y + 64. The right side is mirrored at the
           // absolute x 156, which equals x + 140 for the title screen call with x = 16.
           for(int i = 0; i < 3; i++)
           {
            drawSprite(canvasGraphics, borderImage1, x, y + 16 +i * 16, footW[2], ZERO, footH[2], portraitPad, 20, false, false, false, 0);
            drawSprite(canvasGraphics, borderImage1, 156, y + 16 +i * 16, ZERO, ZERO, footH[2], portraitPad, 20, true, false, false, 0);
           
           }
       
           // Four 16 by 16 corners: top-left as stored, top-right mirrored at x + 128, bottom-left
           // flipped vertically at y + 65, and bottom-right turned and mirrored from source (0,
           // 3).
           drawSprite(canvasGraphics, borderImage, x, y, footW[0], ZERO, footH[0], portraitPad, 20, false, false, false, 0);
           drawSprite(canvasGraphics, borderImage, x + 16 * 8, y, footW[0], ZERO, footH[0], portraitPad, 20, true, false, false, 0);

           drawSprite(canvasGraphics, borderImage, x, y + 65, footW[0], ZERO, footH[0], portraitPad, 20, false, true, false, 0);
           drawSprite(canvasGraphics, borderImage, x + 16 * 8, y + 65, ZERO, 3, footH[0], portraitPad, 20, true, false, true, 90);
       
    }
   
    public static void drawUnitIcon(Unit unit, int x, int y, int i2)
    {
        // The 18 by 18 base face is drawn first, and every later piece is layered on top of it.
        drawSprite(canvasGraphics, faceSheet, x + 6 , y + 5, 0,0, 18, 18, 20, false, false, false, 0);
       
        // Example: strength 2 takes the 22 by 8 piece at (46, 0) and draws it at (x + 4, y + 22).
        drawSprite(canvasGraphics, unitSheet, x + headOffsetX[unit.strength], y + headOffsetY[unit.strength], sheetXs[unit.strength], 0, sheetWs[unit.strength], sheetHs[unit.strength], 20, false, false, false, 0);
       
        // agility and durability must lie in 0 to 6, accuracy in 0 to 5, and initiative and reach
        // in 0 to 9, the lengths of the tables they index.
        drawSprite(canvasGraphics, unitSheet, x + noseX[unit.agility], y + noseY[unit.agility], mouthX[unit.agility], mouthY[unit.agility], mouthW[unit.agility], mouthH[unit.agility], 20, false, false, false, 0);
        drawSprite(canvasGraphics, unitSheet, x + eyeX[unit.accuracy], y + eyeY[unit.accuracy], frameSrcX[unit.accuracy], frameSrcY[unit.accuracy], frameSrcW[unit.accuracy], frameSrcH[unit.accuracy], 20, false, false, false, 0);
        drawSprite(canvasGraphics, unitSheet, x + beardX[unit.durability], y + beardY[unit.durability], hairX[unit.durability], hairY[unit.durability], hairW[unit.durability], hairH[unit.durability], 20, false, false, false, 0);
        drawSprite(canvasGraphics, unitSheet, x + earX[unit.initiative], y + earY[unit.initiative], neckX[unit.initiative], neckY[unit.initiative], neckW[unit.initiative], neckH[unit.initiative], 20, false, false, false, 0);
        drawSprite(canvasGraphics, unitSheet, x + portraitA[unit.reach], y + portraitB[unit.reach], sheetXsB[unit.reach], rowHeight, rowWidths[unit.reach], rowHeightsB[unit.reach], 20, false, false, false, 0);

    }
   
    // Draws one soldier frame and tints its parts with the team's two colours.
public static void drawSoldier(Graphics g, Image image, int frameNumber, int i, int j, int markY, int teamNumber)
{
    // frameNumber must lie in 0 to 11 and teamNumber in 0 to 7. Parts are drawn in the order A, C,
    // B, D, E, F, so later parts cover earlier ones.
    drawSprite(g, image, i + 4, j + ZERO, spriteX[spriteFrameA[frameNumber]], spriteY[spriteFrameA[frameNumber]], spriteW[spriteFrameA[frameNumber]], spriteH[spriteFrameA[frameNumber]], 20, false, false, false, 0);
       
        // Frames 6 to 8 use rectangle 6 and get plume tint. The other frames use rectangle 11 with
        // armour and trim tint. Both are placed from markY, not j, so the caller can move this
        // part on its own.
        if(spriteFrameC[frameNumber] == 6)
        {
            drawSprite(g, image, i + 3, markY + BODY_Y, spriteX[spriteFrameC[frameNumber]], spriteY[spriteFrameC[frameNumber]], spriteW[spriteFrameC[frameNumber]], spriteH[spriteFrameC[frameNumber]], 20, false, false, false, 0);
           
            g.setColor(teamColors[teamNumber][1]);
          for(byte m = 0; m < plumeXs.length; m++)
        g.fillRect(i + 3 + plumeXs[m], markY + BODY_Y + plumeY, plumeW, plumeH);
       
        } else
        {
            drawSprite(g, image, i + 3, markY + FACE_Y, spriteX[spriteFrameC[frameNumber]], spriteY[spriteFrameC[frameNumber]], spriteW[spriteFrameC[frameNumber]], spriteH[spriteFrameC[frameNumber]], 20, false, false, false, 0);
            g.setColor(teamColors[teamNumber][0]);
            for(int k = 0; k < armorXs.length; k++)
                g.fillRect(i + 3 + armorXs[k], markY + FACE_Y + armorYs[k], armorWs[k], armorH);

            g.setColor(teamColors[teamNumber][1]);
            for(int m = 0; m < trimXs.length; m++)
                g.fillRect(i + 3 + trimXs[m], markY + FACE_Y + trimYs[m], trimWs[m], trimH);
        }
       
        // Frames 6 to 8 have no B part.
        if(spriteFrameB[frameNumber] != -1)
        {
            drawSprite(g, image, i + 4, j + BODY_Y, spriteX[spriteFrameB[frameNumber]], spriteY[spriteFrameB[frameNumber]], spriteW[spriteFrameB[frameNumber]], spriteH[spriteFrameB[frameNumber]], 20, false, false, false, 0);

            g.setColor(teamColors[teamNumber][0]);
            for(int m = 0; m < crossXs.length; m++)
                g.fillRect(i + 4 + crossXs[m], j + BODY_Y + crossYs[m], crossWs[m], crossHs[m]);
           
            g.setColor(teamColors[teamNumber][1]);
           
            for(int k = 0; k < helmXs.length; k++)
                g.fillRect(i + 4 + helmXs[k], j + BODY_Y + helmYs[k], helmWs[k], helmH);
        }
       
        // The D part sits at (i, j) plus legOffsetY for the frame; example frame 9 adds 4.
        drawSprite(g, image, i, j + legOffsetY[frameNumber], spriteX[spriteFrameD[frameNumber]], spriteY[spriteFrameD[frameNumber]], spriteW[spriteFrameD[frameNumber]], spriteH[spriteFrameD[frameNumber]], 20, false, false, false, 0);

        drawSprite(g, image, i + bodyX[frameNumber], j + bodyY[frameNumber], spriteX[spriteFrameE[frameNumber]], spriteY[spriteFrameE[frameNumber]], spriteW[spriteFrameE[frameNumber]], spriteH[spriteFrameE[frameNumber]], 20, false, false, false, 0);

        // Value 12 is tinted by the outer case; 7, 8 and 9 by the inner switch. Any other value
        // draws the part without tint.
        switch(spriteFrameE[frameNumber])
        {
        default:
            switch(spriteFrameE[frameNumber])
            {
            default:
               
                break;
               
            case 7:
                g.setColor(teamColors[teamNumber][0]);
                 for(int m = 0; m < bannerYs.length; m++)
                   g.fillRect(i + bodyX[frameNumber] + bannerX, j + bodyY[frameNumber] + bannerYs[m], bannerWs[m], bannerHs[m]);

                   g.setColor(teamColors[teamNumber][1]);
                 for(int k = 0; k < flagXs.length; k++)
                   g.fillRect(i + bodyX[frameNumber] + flagXs[k], j + bodyY[frameNumber] + flagYs[k], flagWs[k], flagHs[k]);
                   break;

            case 8:
                g.setColor(teamColors[teamNumber][0]);
                 for(int m = 0; m < shieldXs.length; m++)
                   g.fillRect(i + bodyX[frameNumber] + shieldXs[m], j + bodyY[frameNumber] + shieldYs[m], shieldWs[m], shieldHs[m]);

                 g.setColor(teamColors[teamNumber][1]);
                 for(int k = 0; k < swordXs.length; k++)
                   g.fillRect(i + bodyX[frameNumber] + swordXs[k], j + bodyY[frameNumber] + swordYs[k], swordWs[k], swordHs[k]);
                   break;

            case 9:
                g.setColor(teamColors[teamNumber][0]);
                 for(int m = 0; m < spearYs.length; m++)
                   g.fillRect(i + bodyX[frameNumber] + spearXs[m], j + bodyY[frameNumber] + spearYs[m], spearWs[m], spearHs[m]);
                   g.setColor(teamColors[teamNumber][1]);
                 for(int k = 0; k < bowXs.length; k++)
                   g.fillRect(i + bodyX[frameNumber] + bowXs[k], j + bodyY[frameNumber] + bowYs[k], bowWs[k], bowHs[k]);
                   break;
            }

            break;

        case 12:
            g.setColor(teamColors[teamNumber][0]);
                 g.fillRect(i + bodyX[frameNumber] + capX, j + bodyY[frameNumber] + capY, capW, capH);
               
                  g.setColor(teamColors[teamNumber][1]);
                for(int m = 0; m < pommelXs.length; m++)
                  g.fillRect(i + bodyX[frameNumber] + pommelXs[m], j + bodyY[frameNumber] + pommelY, pommelW, pommelHs[m]);

            break;
        }
       
        // Frames 6 to 8 draw rectangle 5 with hat and belt tint, and frames 9 to 11 draw rectangle
        // 13 without tint.
        if(weaponX[frameNumber] != -1)
        {
            drawSprite(g, image, i + weaponX[frameNumber], j + weaponY[frameNumber], spriteX[spriteFrameF[frameNumber]], spriteY[spriteFrameF[frameNumber]], spriteW[spriteFrameF[frameNumber]], spriteH[spriteFrameF[frameNumber]], 20, false, false, false, 0);
            if(spriteFrameF[frameNumber] == 5)
            {
                g.setColor(teamColors[teamNumber][0]);
                for(int m = 0; m < hatXs.length; m++)
                    g.fillRect(i + weaponX[frameNumber] + hatXs[m], j + weaponY[frameNumber] + hatYs[m], hatW, hatH);

                g.setColor(teamColors[teamNumber][1]);
                for(int k = 0; k < beltXs.length; k++)
                    g.fillRect(i + weaponX[frameNumber] + beltXs[k], j + weaponY[frameNumber] + beltYs[k], beltW[k], beltH[k]);
            }
        }
    }
   
 /**
  * Copies the srcW x srcH region at (xSrc, ySrc) of img to (ptX, ptY). It clips to the target
  * rectangle and draws the whole image shifted by the source position. With
  * transformRot the clip swaps width and height to fit a 90-degree turn.
  */
 public static void drawSprite(Graphics graphics, Image img, int ptX, int ptY, int xSrc, int ySrc, int srcW, int srcH, int anchor, boolean transformMirror, boolean transformMirrorRot, boolean transformRot, int angle)
    {
        // A 90-degree turn swaps the on-screen width and height, so the clip is swapped to match.
        if(transformRot)
            graphics.setClip(ptX, ptY, srcH, srcW);
        else
            graphics.setClip(ptX, ptY, srcW, srcH);
        // 0x2000 (8192) is DirectGraphics.FLIP_HORIZONTAL, here combined with the rotation in
        // degrees.
        if(transformMirror)
        {
            if(transformRot)
                DirectUtils.getDirectGraphics(graphics).drawImage(img, ptX - xSrc, ptY - ySrc, anchor, 0x2000 | angle);
            else
            {
                int w = img.getWidth();
                // Flipping mirrors the whole image, so the source x is measured from the right
                // edge. Example: width 64, xSrc 10 and srcW 12 give 42, because columns 10 to 21
                // land at 42 to 53.
                xSrc = w - xSrc - srcW;
                DirectUtils.getDirectGraphics(graphics).drawImage(img, ptX - xSrc, ptY - ySrc, anchor, 8192);
            }
        } else
        if(transformMirrorRot)
        {
            // 0x4000 is DirectGraphics.FLIP_VERTICAL.
            if(transformRot)
                DirectUtils.getDirectGraphics(graphics).drawImage(img, ptX - xSrc, ptY - ySrc, anchor, 0x4000 | angle);
            else
                DirectUtils.getDirectGraphics(graphics).drawImage(img, ptX - xSrc, ptY - ySrc, anchor, 0x4000);
        } else
        if(transformRot)
            DirectUtils.getDirectGraphics(graphics).drawImage(img, ptX - xSrc, ptY - ySrc, anchor, angle);
        else
        if(anchor == 16 + 1)
            graphics.drawImage(img, ptX + xSrc, ptY + ySrc, anchor);
        else
            graphics.drawImage(img, ptX - xSrc, ptY - ySrc, anchor);
        // The clip goes back to the full screen so later drawing is not confined to this sprite.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * nextInt() % modNum lies between -(modNum - 1) and modNum - 1. With makeAlwaysPositive the
     * sign is dropped, giving 0 to modNum - 1; for modNum 2 that is 0 or 1.
     */
    public static int randomInt(int modNum, boolean makeAlwaysPositive)
    {
        int i = 0;
        i = random.nextInt() % modNum;
        if(!makeAlwaysPositive)
            return i;
        return (i <= 0) ? -i : i;
    }
}
