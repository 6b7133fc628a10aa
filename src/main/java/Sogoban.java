/*
 * An applet playing a push-the-targets puzzle on a 20 by 20 grid. Each level is read from a text
 * file beside the applet into a cell layer of walls, floor, sources and destinations. retryLevel
 * then builds an object layer holding the targets and the human, and moves, clicks and undo change
 * only that object layer. paint draws both layers through an off-screen image, while two nested
 * adapter classes route key and mouse events into the game and lockInput blocks moves during setup
 * or a level jump. Per-level records are fetched from a server when a level loads, and a finished
 * level's steps and time are posted back, whose reply may raise the highest reachable level.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class Sogoban extends Applet
{
    // collision detection constant definitions
    static final byte CELL_NULL         = 0;
    /**
     * Cell layer codes; CELL_SOURCE and CELL_SOURCE_DEST mark where targets start, and both
     * destination codes are drawn with a circle.
     */
    static final byte CELL_WALL         = 1;
    static final byte CELL_FLOOR        = 2;
    static final byte CELL_SOURCE       = 3;
    static final byte CELL_DEST         = 4;
    static final byte CELL_SOURCE_DEST  = 5;
    /**
     * Indexed [x][y], column first, matching character position and line number in the level file;
     * moves never change it, only loading a level does.
     */
    byte floorCell[][] = new byte[20][20];

    // object type of floor
    static final byte OBJECT_EMPTY      = 0;
    /**
     * Object layer codes; each cell stores a single value, so the human and a target can never
     * share a cell.
     */
    static final byte OBJECT_TARGET     = 1;
    static final byte OBJECT_HUMAN      = 2;

    // floor cell size
    int FloorCellWidth  = 20;
    /**
     * Pixel size of one cell, set by loadFloorMap to 20 or 24 depending on the map's height.
     */
    int FloorCellHeight = 20;

    // floor cell object
    byte floorCellObject[][] = new byte[20][20];

    // temp array to determine wether a floorcell have been visited
    boolean cellSearched[][] = new boolean[20][20];

    // destinations on the map
    int        destPtr = 0;
    /**
     * Room for one entry per grid cell, filled by loadFloorMap and counted by destPtr.
     */
    int []     destPosX = new int[20 * 20];
    int []     destPosY = new int[20 * 20];

    // human positions
    int        oHumanPosX; // original human position
    /**
     * The o-prefixed fields hold the start position from the map; humanPosX/Y track the current
     * cell and must point at the OBJECT_HUMAN entry in floorCellObject.
     */
    int        oHumanPosY;
    int        humanPosX;
    int        humanPosY;

    // level infos
    int        level	= 1;
    int        step	= 0;
    /**
     * Set during initialisation, while the Goto button loads a level, and after destroy;
     * handleKeyInput and Sogoban_MouseClick ignore moves while it is true.
     */
    boolean    lockInput = true;
    String     username = "?";
    String     password = "?";

    /**
     * Milliseconds from System.currentTimeMillis; retryLevel resets timer_start and goNextLevel
     * computes elaspe_time for saveLevelRec.
     */
    long       timer_start;
    long       timer_stop;
    long       elaspe_time;

    // level records
    String     topStepUser;
    /**
     * Filled from the server reply in loadLevelRec; topTime is in milliseconds.
     */
    int        topStep;
    String     topTimeUser;
    int        topTime;
    int        playCount;

    // variables used to keep back move history
    int        oldHPosX = 0;
    /**
     * Only the last move is remembered, so a single undo is possible; moveHuman writes the human
     * fields and moveTarget the target fields.
     */
    int        oldHPosY = 0;
    int        newHPosX = 0;
    int        newHPosY = 0;
    int        newTPosX = 0;
    int        newTPosY = 0;
    boolean    newTMoved = false;

    /**
     * The human moves back first because setHumanPos clears the cell it leaves, which would erase
     * a target already moved back into it. Example: human at (3,3) pushes right, so newH is (4,3)
     * and the target lands on (5,3); undo puts the human on (3,3), then moveTarget(5, 3, -1, 0)
     * returns the target to (4,3).
     */
    void backOneStep()
    {
	setHumanPos(oldHPosX, oldHPosY);
	if (newTMoved)
	    moveTarget(newTPosX, newTPosY,
		       newHPosX - newTPosX, newHPosY - newTPosY);
	repaint();
    }

    void clearFloor()
    {
	// Resets only the cell layer; retryLevel rebuilds the object layer afterwards.
	for (int x = 0; x < floorCell.length; x++)
	    for (int y = 0; y < floorCell[0].length; y++)
		floorCell[x][y] = CELL_NULL;
    }

    URL CodeBaseURL = null;

    Image image;
    Graphics offscreen;

    Image wall;
    Image floor;

    /**
     * Drops component references and the off-screen buffer; paint returns early once offscreen is
     * null.
     */
    public void destroy() {
	lockInput = true;
	if (btnRetry != null) { btnRetry.removeKeyListener(tempSymKey); btnRetry = null; }
	if (btnGoLvl != null) { btnGoLvl.removeKeyListener(tempSymKey); btnGoLvl = null; }
	if (btnUndo != null) { btnUndo.removeKeyListener(tempSymKey); btnUndo = null; }
	if (txtGoLvl != null) { txtGoLvl.removeKeyListener(tempSymKey); txtGoLvl = null; }
	if (txtMaxLvl != null) { txtMaxLvl.removeKeyListener(tempSymKey); txtMaxLvl = null; }
	tempSymKey = null;
	offscreen = null;
	image = null;
        super.destroy();
    }

    /**
     * Clears the visited marks, then floods from the human's start so every blank cell the human
     * can reach becomes CELL_FLOOR, while blanks outside the walls stay CELL_NULL and are drawn
     * black.
     */
    private void fillFloor()
    {
	for (int x = 0; x < floorCell.length; x++)
	    for (int y = 0; y < floorCell[0].length; y++)
		cellSearched[x][y] = false;

	fillFloor(oHumanPosX, oHumanPosY);
    }

    /**
     * Recursive four-way flood fill that stops at the grid edge, at walls and at marked cells, so
     * each cell is entered at most once. Sources and destinations keep their codes but are still
     * passed through.
     */
    private void fillFloor(int x, int y)
    {
	if (x < 0 || x >= floorCell.length)
	    return;
	if (y < 0 || y >= floorCell[0].length)
	    return;

	if (cellSearched[x][y])
	    return;

	if (floorCell[x][y] == CELL_WALL)
	    return;

	if (floorCell[x][y] == CELL_NULL)
	    floorCell[x][y] = CELL_FLOOR;

	cellSearched[x][y] = true;

	fillFloor(x - 1, y);
	fillFloor(x + 1, y);
	fillFloor(x, y - 1);
	fillFloor(x, y + 1);
    }

    /**
     * Called by moveHuman once every destination holds a target. It stops the timer, posts the
     * result, and accepts the reply as the new maximum level when it parses as an integer no
     * greater than TrueMaxLevel; a null or non-numeric reply leaves maxLevel unchanged.
     */
    void goNextLevel()
    {
	int oldLevel = level;

	timer_stop = System.currentTimeMillis();
	elaspe_time = timer_stop - timer_start;
	String ml = saveLevelRec(level);

	try {
	    int m = Integer.parseInt(ml);
	    if (m <= TrueMaxLevel) maxLevel = m;
	} catch (Exception e) {
	}

	// Example: with maxLevel 20, finishing level 7 loads level 8, while finishing level 20 leaves
	// level equal to oldLevel, so nothing is reloaded.
	if (level < maxLevel) level++;

	if (level != oldLevel) {
	    txtGoLvl.setText(Integer.toString(level));
	    loadFloorMap(level);
	    retryLevel();
	}
    }

    /**
     * Arrow keys map to unit steps with y growing downward; other keys are ignored.
     */
    void handleKeyInput(KeyEvent e)
    {
	if (lockInput) return;
	int key = e.getKeyCode();

	if (key == KeyEvent.VK_LEFT) moveHuman(-1, 0);
	else if (key == KeyEvent.VK_UP) moveHuman(0, -1);
	else if (key == KeyEvent.VK_RIGHT) moveHuman(1, 0);
	else if (key == KeyEvent.VK_DOWN) moveHuman(0, 1);
    }

    Button btnRetry;
    Button btnGoLvl;
    Button btnUndo;
    TextField txtGoLvl;
    Label lblSlash;
    TextField txtMaxLvl;
    Label lblUsername;
    Button btnUsername; //Set Username
    TextField txtUsername;
    Label lblPassword;
    TextField txtPassword;

    /**
     * Uses absolute positions on a 640 by 480 area: the board lies left of x 520 and above y 420,
     * info text and login fields sit to the right, and level buttons along the bottom.
     * Sogoban_MouseClick uses those same borders to ignore clicks.
     */
    public void init()
    {
	setLayout(null);
	setSize(640,480);
	setForeground(new Color(0xffffff));
	setBackground(BackColor);

	btnRetry = new Button();
	btnRetry.setLabel("Retry");
	btnRetry.setBounds(240,420,83,24);
	btnRetry.setForeground(new Color(0x000000));
	btnRetry.setBackground(new Color(0xc0c0c0));
	add(btnRetry);

	btnGoLvl = new Button();
	btnGoLvl.setLabel("Goto Level");
	btnGoLvl.setBounds(12,420,88,26);
	btnGoLvl.setForeground(new Color(0x000000));
	btnGoLvl.setBackground(new Color(0xc0c0c0));
	add(btnGoLvl);

	btnUndo = new Button();
	btnUndo.setLabel("Undo Step");
	btnUndo.setBounds(340,420,88,26);
	btnUndo.setForeground(new Color(0x000000));
	btnUndo.setBackground(new Color(0xc0c0c0));
	// Stays disabled until a move is made; retryLevel and the undo handler disable it again.
	btnUndo.enable(false);
	add(btnUndo);

	txtGoLvl = new TextField();
	txtGoLvl.setBounds(108,420,50,24);
	txtGoLvl.setFont(new Font("Dialog",Font.PLAIN,14));
	txtGoLvl.setForeground(new Color(0x000000));
	txtGoLvl.setBackground(new Color(0xffffff));
	add(txtGoLvl);

	lblSlash = new Label(" /");
	lblSlash.setBounds(156,420,11,23);
	lblSlash.setFont(new Font("Dialog",Font.PLAIN,16));
	add(lblSlash);

	txtMaxLvl = new TextField();
	txtMaxLvl.setEditable(false);
	txtMaxLvl.setBounds(168,420,50,24);
	txtMaxLvl.setFont(new Font("Dialog",Font.PLAIN,14));
	txtMaxLvl.setForeground(new Color(0x000000));
	txtMaxLvl.setBackground(new Color(0xffffff));
	add(txtMaxLvl);

	lblUsername = new Label("Username");
	lblUsername.setBounds(540,350,95,18);
	add(lblUsername);

	btnUsername = new Button();
	btnUsername.setLabel("Set Username");
	btnUsername.setBounds(540,430,95,20);
	btnUsername.setForeground(new Color(0x000000));
	btnUsername.setBackground(new Color(0xc0c0c0));
	add(btnUsername);

	txtUsername = new TextField();
	txtUsername.setBounds(540,365,95,18);
	txtUsername.setForeground(new Color(0x000000));
	txtUsername.setBackground(new Color(0xffffff));
	add(txtUsername);
	// The login fields stay disabled until btnUsername switches to edit mode.
	txtUsername.setEnabled(false);

	lblPassword = new Label("Password");
	lblPassword.setBounds(540,390,95,18);
	add(lblPassword);

	txtPassword = new TextField();
	txtPassword.setEchoChar('*');
	txtPassword.setBounds(540,405,95,18);
	txtPassword.setForeground(new Color(0x000000));
	txtPassword.setBackground(new Color(0xffffff));
	add(txtPassword);
	txtPassword.setEnabled(false);

	// Must run after the text fields exist, since it writes into txtMaxLvl and txtGoLvl and loads
	// the first level.
	initStaticVar();

	SymMouse aSymMouse = new SymMouse(this);
	addMouseListener(aSymMouse);

	SymKey aSymKey = new SymKey(this);
	addKeyListener(aSymKey);
	btnRetry.addMouseListener(aSymMouse);
	btnGoLvl.addMouseListener(aSymMouse);
	btnUndo.addMouseListener(aSymMouse);
	btnUsername.addMouseListener(aSymMouse);
	// Arrow keys pressed while the level field has focus still move the human, and the button
	// handlers return focus to txtGoLvl so the arrows keep working after a click.
	txtGoLvl.addKeyListener(aSymKey);
	txtMaxLvl.addKeyListener(aSymKey);
	tempSymKey = aSymKey;
    }

    // color definitions
    static final Color BackColor = new Color(0, 0, 0);

    // font definitions
    static final Font StdFont = new Font("Serif", Font.PLAIN, 10);

    // another constants
    static final int TrueMaxLevel = 200;

    int maxLevel = 20;

    /**
     * Creates the off-screen buffer at the applet size, loads the two tile images relative to the
     * code base, then loads and resets the current level before releasing lockInput. If building
     * an image URL throws, wall and floor stay null and paintFloor draws coloured rectangles
     * instead.
     */
    private void initStaticVar()
    {
	image = createImage(getSize().width, getSize().height);
	offscreen = image.getGraphics();
	getGraphics().setFont(StdFont);
	txtMaxLvl.setText(Integer.toString(maxLevel));
	txtGoLvl.setText(Integer.toString(level));
	txtGoLvl.requestFocus();

	try {
	    CodeBaseURL = new URL(getCodeBase(), "");
	    wall = Toolkit.getDefaultToolkit().getImage(
		new URL(CodeBaseURL, "sogoban-wall1.gif"));
	    floor = Toolkit.getDefaultToolkit().getImage(
		new URL(CodeBaseURL, "sogoban-floor1.gif"));
	} catch (Exception e) {
	}
	loadFloorMap(level);
	retryLevel();
	lockInput = false;
    }

    /**
     * A level with no destinations never counts as passed; otherwise every recorded destination
     * must hold a target.
     */
    boolean isLevelPass()
    {
	if (destPtr <= 0) return false;
	for (int i = 0; i < destPtr; i++)
	    if (floorCellObject[destPosX[i]][destPosY[i]] != OBJECT_TARGET)
		return false;

	return true;
    }

    /**
     * Reads one file line per row, with character x of line y going to cell [x][y]. Characters
     * outside the switch leave the cell cleared, and every destination, including '*' and '+', is
     * appended to destPosX/destPosY. Read failures are swallowed, keeping the rows parsed so far.
     */
    void loadFloorMap(int level)
    {
	int	x, y = 0;
        // Fetched first, so the records and, for a registered user, the maximum level are current
        // before the map is drawn.
        loadLevelRec(level);	// fill records

	clearFloor();

	destPtr = 0;

	try {
	    BufferedReader myInput = new BufferedReader(
		new InputStreamReader(
		    new URL(
			getCodeBase(),
			"lvl/"+
			"lvl"+
			Integer.toString(level)+
			".txt").openStream()));

	    String s;
	    y = 0;

	    while ((s = myInput.readLine()) != null) {
		for (x = 0; x < s.length(); x++) {
		    char c = s.charAt(x);

		    switch (c) {
		    case '#': // wall
			floorCell[x][y] = CELL_WALL;
			break;

		    case '$': // source
			floorCell[x][y] = CELL_SOURCE;
			break;

		    case '.': // dest
			floorCell[x][y] = CELL_DEST;

			destPosX[destPtr] = x;
			destPosY[destPtr] = y;
			destPtr++;
			break;

		    case '*': // source on dest
			floorCell[x][y] = CELL_SOURCE_DEST;

			destPosX[destPtr] = x;
			destPosY[destPtr] = y;
			destPtr++;
			break;

		    case '@': // human
			floorCell[x][y] = CELL_FLOOR;
			oHumanPosX = x;
			oHumanPosY = y;
			break;

		    case '+': // human on dest
			floorCell[x][y] = CELL_DEST;
			oHumanPosX = x;
			oHumanPosY = y;

			destPosX[destPtr] = x;
			destPosY[destPtr] = y;
			destPtr++;
			break;

		    case ' ':
			floorCell[x][y] = CELL_NULL;
			break;
		    }
		}

		y++;
	    }

	    myInput.close();
	} catch (Exception e) {
	}

	// y now holds the row count. Maps of 18 or more rows use 20-pixel cells (18 × 20 = 360 px);
	// shorter maps use 24 (17 × 24 = 408 px), both ending above the button row at 420.
	if (y > 17) {
	    FloorCellHeight = 20;
	    FloorCellWidth = 20;
	} else {
	    FloorCellHeight = 24;
	    FloorCellWidth = 24;
	}

	// Must follow parsing, since the flood starts from the human position just read.
	fillFloor();
    }

    /**
     * Posts a "get" form with the level and credentials, then splits the first reply line on
     * colons. The fields are, in order: an ignored field, a registration flag, the user's maximum
     * level, then top-step user, top step, top-time user, top time and play count. Any exception
     * is printed, and fields not yet assigned keep their previous values.
     */
    void loadLevelRec(int level)
    {
	try {
	    URL url = new URL("http://www.game-records.example/cgi-bin/sogoban-server.pl");
	    URLConnection connect = url.openConnection();
	    connect.setDoInput(true);
	    connect.setDoOutput(true);
	    connect.setUseCaches(false);
	    connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

	    DataOutputStream output = new DataOutputStream(connect.getOutputStream());

	    String content =
		   "mode=" + URLEncoder.encode("get") +
		   "&level=" + URLEncoder.encode(Integer.toString(level)) +
		   "&username=" + URLEncoder.encode(username) +
		   "&password=" + URLEncoder.encode(password);

	    output.writeBytes(content);
	    output.flush();
	    output.close();
	    output = null;
	    String returnCode;

	    BufferedReader i = new BufferedReader(new InputStreamReader(connect.getInputStream()));
	    returnCode = i.readLine();

	    System.out.println(returnCode);
	    while (i.readLine() != null) System.out.println(returnCode);

	    i.close();
	    i = null;

	    StringTokenizer st = new StringTokenizer(returnCode, ":");

	    st.nextToken(); // 1
	    String isRegUser = st.nextToken(); // Y
	    int userMaxLevel = Integer.parseInt(st.nextToken()); // userMaxLevel

	    // "N" clears the login fields; any other flag adopts the server's maximum level, raised to
	    // at least 21.
	    if (isRegUser.equals("N")) {
		txtUsername.setText("");
		txtPassword.setText("");
	    } else {
		maxLevel = userMaxLevel;
		if (maxLevel < 21) maxLevel = 21;
		txtMaxLvl.setText(Integer.toString(maxLevel));
	    }

	    topStepUser = st.nextToken();
	    topStep     = Integer.parseInt(st.nextToken());
	    topTimeUser = st.nextToken();
	    topTime     = Integer.parseInt(st.nextToken());
	    playCount   = Integer.parseInt(st.nextToken());

	    st = null;
	} catch (Exception e) {
	    System.out.println(e+getCodeBase().getProtocol()+getCodeBase().getHost());
	}
    }

    /**
     * A wall ahead blocks the move outright. A target ahead is pushed only if the cell behind it
     * is neither wall nor another target. moveTarget then shifts it, doing nothing when the next
     * cell is empty, after which the undo fields are recorded and the step count rises.
     */
    void moveHuman(int dx, int dy)
    {
	int newHPosX = humanPosX + dx;
	int newHPosY = humanPosY + dy;

	if (floorCell[newHPosX][newHPosY] == CELL_WALL)
	    return;

	if (floorCellObject[newHPosX][newHPosY] == OBJECT_TARGET) {

	    if (floorCell[newHPosX + dx][newHPosY + dy] == CELL_WALL)
		return;

	    if (floorCellObject[newHPosX + dx][newHPosY + dy] == OBJECT_TARGET)
		return;
	}

	moveTarget(newHPosX, newHPosY, dx, dy);

	oldHPosX = humanPosX;
	oldHPosY = humanPosY;
	// These assign the undo fields, not the same-named locals declared above.
	this.newHPosX = newHPosX;
	this.newHPosY = newHPosY;

	setHumanPos(newHPosX, newHPosY);

	btnUndo.enable(true);

	step++;
	repaint();

	// A pass calls goNextLevel at once, which posts a step count that already includes this move.
	if (isLevelPass()) {
	    goNextLevel();
	}
    }

    /**
     * Moves a target at (x, y) by (dx, dy) if one is there; newTMoved is cleared first so it
     * reports whether this call pushed anything, which backOneStep relies on.
     */
    void moveTarget(int x, int y, int dx, int dy)
    {
	newTMoved = false;
	if (floorCellObject[x][y] != OBJECT_TARGET) return;

	floorCellObject[x][y] = OBJECT_EMPTY;

	floorCellObject[x + dx][y + dy] = OBJECT_TARGET;

	newTPosX = x + dx;
	newTPosY = y + dy;
	newTMoved = true;
    }

    /**
     * Draws everything into the off-screen image and copies it with one drawImage; returns early
     * before the buffer exists.
     */
    public void paint(Graphics g)
    {
	if (offscreen == null) return;
	int x, y;

	offscreen.setColor(BackColor);
	offscreen.fillRect(0, 0, getSize().width, getSize().height);
	paintInfo(offscreen);

	for (x = 0; x < floorCell.length; x++)
	    for (y = 0; y < floorCell[x].length; y++)
		paintFloor(offscreen, x, y);

	g.drawImage(image, 0, 0, this);
    }

    /**
     * A cell's pixel origin is (x × FloorCellWidth, y × FloorCellHeight), so cell (3, 2) at
     * 24-pixel size starts at (72, 48). The cell layer is drawn first, then any object on top: a
     * target as a square with both diagonals, the human as a small head, body line and arm line.
     */
    private void paintFloor(Graphics g, int x, int y)
    {
	if (x < 0 || x >= floorCell.length)
	    return;
	if (y < 0 || y >= floorCell[x].length)
	    return;

	switch (floorCell[x][y]) {
	case CELL_NULL:
	    g.setColor(Color.black);
	    g.fillRect(x * FloorCellWidth, y * FloorCellHeight,
		       FloorCellWidth, FloorCellHeight);
	    break;

	case CELL_WALL:
	    if (wall == null) {
		g.setColor(Color.red);
		g.fillRect(x * FloorCellWidth, y * FloorCellHeight,
			   FloorCellWidth, FloorCellHeight);
	    } else {
		g.drawImage(wall, x * FloorCellWidth, y * FloorCellHeight,
			    FloorCellWidth, FloorCellHeight, this);
	    }
	    break;

	case CELL_FLOOR:
	    if (floor == null) {
		g.setColor(Color.green);
		g.fillRect(x * FloorCellWidth, y * FloorCellHeight,
			   FloorCellWidth, FloorCellHeight);
	    } else {
		g.drawImage(floor, x * FloorCellWidth, y * FloorCellHeight,
			    FloorCellWidth, FloorCellHeight, this);
	    }
	    break;

	case CELL_SOURCE:
	    if (floor == null) {
		g.setColor(Color.green);
		g.fillRect(x * FloorCellWidth, y * FloorCellHeight,
			   FloorCellWidth, FloorCellHeight);
	    } else {
		g.drawImage(floor, x * FloorCellWidth, y * FloorCellHeight,
			    this);
	    }
	    break;

	case CELL_DEST:
	case CELL_SOURCE_DEST:
	    if (floor == null) {
		g.setColor(Color.green);
		g.fillRect(x * FloorCellWidth, y * FloorCellHeight,
			   FloorCellWidth, FloorCellHeight);
	    } else {
	        g.drawImage(floor, x * FloorCellWidth, y * FloorCellHeight,
			    this);
	    }
	    // The circle is one pixel smaller than the cell so it stays inside it.
	    g.setColor(Color.cyan);
	    g.drawOval(x * FloorCellWidth, y * FloorCellHeight,
		       FloorCellWidth - 1, FloorCellHeight - 1);
	    break;
	}

	switch (floorCellObject[x][y]) {
	case OBJECT_TARGET: // target
	    g.setColor(Color.white);

	    g.drawRect(x * FloorCellWidth, y * FloorCellHeight,
		       FloorCellWidth - 1, FloorCellHeight - 1);
	    g.drawLine(x * FloorCellWidth, y * FloorCellHeight,
		       (x + 1) * FloorCellWidth - 1,
		       (y + 1) * FloorCellHeight - 1);
	    g.drawLine((x + 1) * FloorCellWidth - 1, y * FloorCellHeight,
		       x * FloorCellWidth, (y + 1) * FloorCellHeight - 1);
	    break;

	case OBJECT_HUMAN: // human
	    g.setColor(Color.white);

	    g.drawOval(x * FloorCellWidth + (FloorCellWidth / 2 - 3),
		       y * FloorCellHeight, 6, 6);
	    g.drawLine(x * FloorCellWidth + (FloorCellWidth / 2),
		       y * FloorCellHeight + 6,
		       x * FloorCellWidth + (FloorCellWidth / 2),
		       (y + 1) * FloorCellHeight);
	    g.drawLine(x * FloorCellWidth + 3,
		       y * FloorCellHeight + 10,
		       (x + 1) * FloorCellWidth - 4,
		       y * FloorCellHeight + 10);
	    break;
	}

    }

    /**
     * The elapsed time is recomputed from timer_start on every paint. Best time is shown as
     * seconds.milliseconds: topTime 12345 gives 12 and 1345 trimmed to 345, printing "12.345s.".
     */
    private void paintInfo(Graphics g)
    {
	g.setColor(Color.white);
	g.drawString("Sogoban", 520, 20);
	g.drawString("by Example Games ^_^", 520, 40);
	g.drawString("Level "+Integer.toString(level), 520, 60);
	g.drawString("Time: "+
		     Integer.toString((int)((System.currentTimeMillis() - timer_start)/1000)) +
		     "sec.", 520, 80);
	g.drawString("Step: "+Integer.toString(step), 520, 100);
	// milliseconds part, always three digits
	g.drawString("Best Time: "+
		     Integer.toString(topTime/1000) +
		     "." +
		     Integer.toString(1000 + Math.abs(topTime % 1000)).substring(1) + "s." , 520, 120);
	g.drawString("By User: "+topTimeUser, 520, 135);
	g.drawString("Best Step: "+Integer.toString(topStep), 520, 155);
	g.drawString("By User: "+topStepUser, 520, 170);
	g.drawString("Total Player: "+Integer.toString(playCount), 520, 190);
    }

    /**
     * Rebuilds the object layer from the cell layer, restarting the level without rereading the
     * file. Each source cell gets a target and the human returns to the start, while step count,
     * timer and undo button are reset.
     */
    void retryLevel()
    {
	int x, y;

	for (x = 0; x < floorCell.length; x++)
	    for (y = 0; y < floorCell[0].length; y++)
		if (floorCell[x][y] == CELL_SOURCE ||
		    floorCell[x][y] == CELL_SOURCE_DEST)
		    floorCellObject[x][y] = OBJECT_TARGET;
		else
		    floorCellObject[x][y] = OBJECT_EMPTY;

	floorCellObject[oHumanPosX][oHumanPosY] = OBJECT_HUMAN;
	humanPosX = oHumanPosX;
	humanPosY = oHumanPosY;
	step = 0;
	btnUndo.enable(false);
	timer_start = System.currentTimeMillis();
	repaint();
    }

    /**
     * Posts a "put" form with level, credentials, step count and elapsed milliseconds to the
     * script on the code base host, and returns the first reply line, or null if anything fails.
     */
    String saveLevelRec(int level)
    {
	String returnCode = null;

	try {
	    URL url = new URL(
		getCodeBase().getProtocol(),
		getCodeBase().getHost(),
		"/cgi-bin/sogoban-server.pl");
	    URLConnection connect = url.openConnection();
	    connect.setDoInput(true);
	    connect.setDoOutput(true);
	    connect.setUseCaches(false);
	    connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

	    DataOutputStream output = new DataOutputStream(connect.getOutputStream());

	    String content =
		"mode=" + URLEncoder.encode("put") +
		"&level=" + URLEncoder.encode(Integer.toString(level)) +
		"&username=" + URLEncoder.encode(username) +
		"&password=" + URLEncoder.encode(password) +
		"&step=" + URLEncoder.encode(Integer.toString(step)) +
		"&time=" + URLEncoder.encode(Integer.toString((int)elaspe_time));

	    output.writeBytes(content);
	    output.flush();
	    output.close();
	    output = null;

	    BufferedReader i = new BufferedReader(new InputStreamReader(connect.getInputStream()));
	    returnCode = i.readLine();

	    System.out.println(returnCode);
	    while (i.readLine() != null) System.out.println(returnCode);

	    i.close();
	    i = null;
	} catch (Exception e) {
	    System.out.println(e+getCodeBase().getProtocol()+getCodeBase().getHost());
	}

	return returnCode;
    }

    /**
     * Assumes humanPosX/Y is the human's current cell, clearing it before marking the new one.
     */
    void setHumanPos(int newX, int newY)
    {
	floorCellObject[humanPosX][humanPosY] = OBJECT_EMPTY;
	floorCellObject[newX][newY] = OBJECT_HUMAN;
	humanPosX = newX;
	humanPosY = newY;
    }

    /**
     * Overridden to skip AWT's default background clear, since paint covers the whole area from
     * the off-screen image.
     */
    public void update(Graphics g)
    {
	paint(g);
    }

    SymKey tempSymKey;

    /**
     * Routes clicks on the applet and its four buttons to the matching handler by comparing the
     * event source with the owner's fields.
     */
    static class SymMouse extends MouseAdapter
    {
	SymMouse(Sogoban applet)
	{
	    owner = applet;
	}

	public void mouseClicked(MouseEvent anEvent)
	{
	    Object object = anEvent.getSource();

	    if (object == owner)
		owner.Sogoban_MouseClick(anEvent);
	    else if (object == owner.btnRetry)
		owner.btnRetry_MouseClick(anEvent);
	    else if (object == owner.btnGoLvl)
		owner.btnGoLvl_MouseClick(anEvent);
	    else if (object == owner.btnUndo)
		owner.btnUndo_MouseClick(anEvent);
	    else if (object == owner.btnUsername)
		owner.btnUsername_MouseClick(anEvent);
	}

	private final Sogoban owner;
    }

    /**
     * Moves one cell toward the click along the axis with the larger offset from the human's cell
     * centre. Example: human at (2, 3) with 24-pixel cells has centre (60, 84), so a click at
     * (100, 90) gives offsets (40, 6) and moves right. Equal offsets choose the vertical axis, and
     * a click exactly on the centre does nothing.
     */
    void Sogoban_MouseClick(MouseEvent event)
    {
	if (lockInput) return;

	int x = event.getX();
	int y = event.getY();

	// Clicks on the info panel or the button row are ignored.
	if (x >= 520) return;
	if (y >= 420) return;

	x = event.getX() - (int)((humanPosX+0.5) * FloorCellWidth);
	y = event.getY() - (int)((humanPosY+0.5) * FloorCellHeight);

	if (x != 0 || y != 0) {
	    if (Math.abs(x) > Math.abs(y)) {
		if (x > 0)
		    moveHuman(1, 0);
		else
		    moveHuman(-1, 0);
	    } else {
		if (y > 0)
		    moveHuman(0, 1);
		else
		    moveHuman(0, -1);
	    }
	    return;
	}
    }

    /**
     * Jumps to a typed level from 1 to maxLevel; empty, non-numeric or out-of-range input is
     * ignored. lockInput is held during the load and released on every path.
     */
    void btnGoLvl_MouseClick(MouseEvent event)
    {
	String st = txtGoLvl.getText();
	lockInput = true;

	if (st.length() == 0) {
	    lockInput = false;
	    return;
	}

	int lvl;

	try {
	    lvl = Integer.parseInt(st);
	} catch (Exception e) {
		lockInput = false;
		return;
	}

	if (lvl > 0 && lvl <= maxLevel) {
	    level = lvl;
	    clearFloor();
	    loadFloorMap(level);
	    txtGoLvl.requestFocus();
	    retryLevel();
	    lockInput = false;
	    return;
	}

	lockInput = false;
    }

    void btnRetry_MouseClick(MouseEvent event)
    {
	txtGoLvl.requestFocus();
	retryLevel();
    }

    void btnUndo_MouseClick(MouseEvent event)
    {
	btnUndo.enable(false);
	txtGoLvl.requestFocus();
	backOneStep();
    }

    /**
     * Toggles between edit and save. Saving with either field empty clears both and keeps the
     * previous credentials; either way the level reloads so records come back for the current
     * credentials, which restarts it.
     */
    void btnUsername_MouseClick(MouseEvent event)
    {
	if (txtUsername.isEnabled()) {
	    btnUsername.setLabel("Set Username");

	    if (txtUsername.getText().length() == 0 ||
		txtPassword.getText().length() == 0) {
		txtUsername.setText("");
		txtPassword.setText("");
	    } else {
		username = txtUsername.getText();
		password = txtPassword.getText();
	    }

	    txtUsername.setEnabled(false);
	    txtPassword.setEnabled(false);
	    loadFloorMap(level);
	    retryLevel();
	    txtGoLvl.requestFocus();
	} else {
	    btnUsername.setLabel("Save Username");
	    txtUsername.setText("");
	    txtPassword.setText("");
	    txtUsername.setEnabled(true);
	    txtPassword.setEnabled(true);
	    txtUsername.requestFocus();
	}
    }

    /**
     * Routes key presses from the applet and both level text fields to handleKeyInput.
     */
    static class SymKey extends KeyAdapter
    {
	SymKey(Sogoban applet)
	{
	    owner = applet;
	}

	public void keyPressed(KeyEvent event)
	{
	    Object object = event.getSource();

	    if (object == owner)
		owner.Sogoban_KeyPress(event);
	    else if (object == owner.txtGoLvl)
		owner.txtGoLvl_KeyPress(event);
	    else if (object == owner.txtMaxLvl)
		owner.txtMaxLvl_KeyPress(event);
	}

	private final Sogoban owner;
    }

    void Sogoban_KeyPress(KeyEvent event)
    {
	handleKeyInput(event);
    }

    void txtGoLvl_KeyPress(KeyEvent event)
    {
	handleKeyInput(event);
    }

    void txtMaxLvl_KeyPress(KeyEvent event)
    {
	handleKeyInput(event);
    }
}
