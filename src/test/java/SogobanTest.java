/*
 * JUnit tests that play Sogoban levels and check its state after each move. One server process is
 * shared by the whole class, started before any test and killed after the last, while every test
 * gets a fresh applet in a fresh Frame. Tests drive the game only through the helpers, which put
 * each synthetic event through the AWT event queue and wait for it to finish. The assertions then
 * read the applet's package-visible fields directly, such as humanPosX, floorCellObject, step and
 * level.
 */
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.Socket;
import java.net.URL;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Plays the applet as its host runs it: a Frame, an AppletStub on the site that the
// records stand-in serves, init(), and input as AWT events to the applet's listeners.
class SogobanTest
{
    static Process server;
    Frame frame;
    Sogoban applet;

    @BeforeAll
    static void startServer() throws Exception
    {
	// Runs the stub with the single-file source launcher of the running JDK; both paths are
	// relative to the working directory, so the tests must run from the project root.
	server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				    "stubs/SogobanServer.java", "target/site").inheritIO().start();
	// Polls until a TCP connection succeeds, sleeping 200 ms between tries; the 151st failure (i
	// == 150) is rethrown, so the server gets about 30 seconds to come up.
	for (int i = 0; ; i++) {
	    try (Socket s = new Socket("www.game-records.example", 80)) {
		break;
	    } catch (Exception e) {
		if (i == 150) throw e;
		Thread.sleep(200);
	    }
	}
	// A connection can succeed while the launched process has already died, for instance when it
	// could not bind port 80 itself.
	assertTrue(server.isAlive(), "another server holds port 80");
    }

    @AfterAll
    static void stopServer()
    {
	// Kills the server so port 80 is free for the next run.
	server.destroy();
    }

    @BeforeEach
    void startApplet() throws Exception
    {
	URL codeBase = new URL("http://www.game-records.example/");
	applet = new Sogoban();
	// Code base and document base are both the site root; every parameter reads as null and there
	// is no applet context.
	applet.setStub(new AppletStub() {
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return codeBase; }
	    public URL getCodeBase() { return codeBase; }
	    public String getParameter(String name) { return null; }
	    public AppletContext getAppletContext() { return null; }
	    public void appletResize(int width, int height) { }
	});
	frame = new Frame("Sogoban");
	frame.add(applet);
	frame.setSize(660, 520);
	frame.setVisible(true);
	// init() is called by hand because no applet viewer runs the lifecycle; start() is never
	// called.
	applet.init();
    }

    @AfterEach
    void stopApplet()
    {
	frame.dispose();
	applet.destroy();
    }

    void send(Component target, AWTEvent event) throws Exception
    {
	// invokeAndWait runs the listeners on the event dispatch thread and blocks until they return,
	// so the next assertion sees their effect.
	EventQueue.invokeAndWait(() -> target.dispatchEvent(event));
    }

    void keys(int... codes) throws Exception
    {
	// Each code becomes a lone KEY_PRESSED on txtGoLvl, with no modifiers and no character; no
	// typed or released events follow.
	for (int code : codes)
	    send(applet.txtGoLvl, new KeyEvent(applet.txtGoLvl, KeyEvent.KEY_PRESSED, 0, 0,
					       code, KeyEvent.CHAR_UNDEFINED));
    }

    void click(Component target, int x, int y) throws Exception
    {
	// A single click with count 1 and no press or release events, so only click handlers react.
	send(target, new MouseEvent(target, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
    }

    void gotoLevel(String text) throws Exception
    {
	applet.txtGoLvl.setText(text);
	click(applet.btnGoLvl, 5, 5);
    }

    void assertHuman(int x, int y)
    {
	// Comparing "x,y" strings makes a failure show both coordinates at once.
	assertEquals(x + "," + y, applet.humanPosX + "," + applet.humanPosY);
    }

    void assertBox(int x, int y)
    {
	// Indexed column first, then row.
	assertEquals(Sogoban.OBJECT_TARGET, applet.floorCellObject[x][y]);
    }

    @Test
    void startShowsLevelOne() throws Exception
    {
	// The wall and floor images must finish loading before the offscreen paint, or the sampled
	// pixels could be blank.
	MediaTracker tracker = new MediaTracker(applet);
	tracker.addImage(applet.wall, 0);
	tracker.addImage(applet.floor, 0);
	tracker.waitForAll();
	BufferedImage shot = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
	applet.paint(shot.getGraphics());

	// The mask drops the alpha byte from getRGB.
	assertEquals(0x996633, shot.getRGB(12, 12) & 0xffffff);	// wall cell 0,0
	assertEquals(0x333333, shot.getRGB(60, 36) & 0xffffff);	// floor cell 2,1
	assertHuman(1, 2);
	assertBox(3, 2);
	assertEquals("1", applet.txtGoLvl.getText());
	assertEquals("20", applet.txtMaxLvl.getText());
    }

    @Test
    void arrowKeysMoveAndPush() throws Exception
    {
	// The step count ends at 2 after the two rights, so bumping the wall is not counted.
	keys(VK_LEFT);			// wall
	keys(VK_RIGHT, VK_RIGHT);	// the second pushes the box
	assertHuman(3, 2);
	assertBox(4, 2);
	assertEquals(2, applet.step);

	gotoLevel("3");
	// Two rights bring the human from 1,1 to 3,1; the third is blocked, so the human stays there.
	keys(VK_RIGHT, VK_RIGHT, VK_RIGHT);	// the third meets a box behind the box
	assertHuman(3, 1);
	assertBox(4, 1);
	assertBox(5, 1);
    }

    @Test
    void clickMovesOneCellTowardIt() throws Exception
    {
	// From 1,2 the click lands to the right, so the human moves one cell, to 2,2.
	click(applet, 130, 60);
	assertHuman(2, 2);
	click(applet, 600, 60);	// right of the board
	click(applet, 60, 430);	// the button row
	assertHuman(2, 2);
	assertEquals(1, applet.step);
    }

    @Test
    void undoTakesBackTheLastMove() throws Exception
    {
	keys(VK_RIGHT, VK_RIGHT);
	// After one undo the button is expected to be disabled, so only the last move can be taken
	// back.
	click(applet.btnUndo, 5, 5);
	assertHuman(2, 2);
	assertBox(3, 2);
	assertEquals(Sogoban.OBJECT_EMPTY, applet.floorCellObject[4][2]);
	assertFalse(applet.btnUndo.isEnabled());
    }

    @Test
    void retryRestartsTheLevel() throws Exception
    {
	keys(VK_RIGHT, VK_RIGHT, VK_UP);
	click(applet.btnRetry, 5, 5);
	assertHuman(1, 2);
	assertBox(3, 2);
	assertEquals(0, applet.step);
	assertFalse(applet.btnUndo.isEnabled());
    }

    @Test
    void gotoLevelLoadsOnlyLevelsUpToTheMax() throws Exception
    {
	gotoLevel("3");
	assertEquals(3, applet.level);
	keys(VK_DOWN);
	// Empty, non-numeric, zero and above-maximum input must all be ignored. The human stays at 1,2
	// (moved there by VK_DOWN from the level-3 start at 1,1), which shows the level was not
	// reloaded.
	for (String text : new String[] { "", "x", "0", "21" }) {
	    gotoLevel(text);
	    assertEquals(3, applet.level, text);
	    assertHuman(1, 2);
	}
    }

    @Test
    void passingALevelLoadsTheNextAndKeepsTheRecord() throws Exception
    {
	// The fourth right finishes level 1; the applet is expected to report a four-step pass to the
	// server and load level 2.
	keys(VK_RIGHT, VK_RIGHT, VK_RIGHT, VK_RIGHT);
	assertEquals(2, applet.level);
	assertEquals("2", applet.txtGoLvl.getText());
	assertHuman(1, 3);

	// Reloading level 1 fetches its record, now holding the unnamed player's four-step pass.
	gotoLevel("1");
	assertEquals(4, applet.topStep);
	assertEquals("?", applet.topStepUser);
	assertEquals(1, applet.playCount);
    }

    @Test
    void setUsername() throws Exception
    {
	// The first click opens the name and password fields; the second submits them.
	click(applet.btnUsername, 5, 5);
	applet.txtUsername.setText("tester");
	applet.txtPassword.setText("secret");
	click(applet.btnUsername, 5, 5);
	assertEquals("21", applet.txtMaxLvl.getText());

	click(applet.btnUsername, 5, 5);
	// Submitting a name without a password must leave the signed-in name unchanged.
	applet.txtUsername.setText("other");	// no password
	click(applet.btnUsername, 5, 5);
	assertEquals("tester", applet.username);

	click(applet.btnUsername, 5, 5);
	applet.txtUsername.setText("tester");
	applet.txtPassword.setText("wrong");
	// A wrong password is expected to clear both fields.
	click(applet.btnUsername, 5, 5);
	assertEquals("", applet.txtUsername.getText());
	assertEquals("", applet.txtPassword.getText());
    }

    @Test
    void startingGoalMustHoldABox() throws Exception
    {
	gotoLevel("3");
	keys(VK_DOWN, VK_RIGHT, VK_RIGHT, VK_RIGHT, VK_UP, VK_RIGHT);
	assertBox(6, 1);
	assertEquals(3, applet.level);
	// The box on 6,1 did not finish level 3; only these three lefts do.
	keys(VK_LEFT, VK_LEFT, VK_LEFT);
	assertEquals(4, applet.level);
    }
}
