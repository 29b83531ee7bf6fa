/*
 * Starts the game on the Swing event thread: main reads the arguments, loads a level, builds a
 * fixed-size window and hooks key events and a frame timer to World. Setup runs in invokeAndWait,
 * and the Timer and the key listener fire on that same thread, so World is only touched there;
 * timedOut alone is written from the countdown's thread. keyBits turns key codes into World's key
 * bits, and drawHud paints over the world on each repaint.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The start: a window of ScreenSize's size that runs World.update every MathUtil.frameTime ms and
 * draws the world, the HUD and the messages. Arguments: an optional level file, and timeattack.
 */
final class Game implements LayoutConstants, ScreenLimits {
	/**
	 * The one instance, used for the HUD and for the countdown's timeout flag.
	 */
	static final Game handler = new Game();
	// Raised on the countdown's thread; the next frame turns it into TIME OVER.
	volatile boolean timedOut;

	void onTimeout() {
		this.timedOut = true;
	}

	public static void main(String[] args) throws Exception {
		String text = null;
		// A later file argument replaces an earlier one; the bytes are decoded in the platform's
		// default charset.
		for (String arg : args) {
			if (arg.equals("timeattack")) {
				World.timeAttack = true;
			} else {
				text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(arg)));
			}
		}
		String levelText = text;
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			if (levelText == null) {
				World.loadLevel(0);
			} else {
				World.load(levelText);
			}
			JPanel panel = new JPanel() {
				@Override
				protected void paintComponent(Graphics g) {
					World.draw(g);
					handler.drawHud(g);
				}
			};
			panel.setPreferredSize(new Dimension(ScreenSize.width, ScreenSize.height));
			JFrame frame = new JFrame("Kart");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setResizable(false);
			frame.add(panel);
			frame.pack();
			panel.setFocusable(true);
			panel.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					World.keyPressed(keyBits(e));
				}

				@Override
				public void keyReleased(KeyEvent e) {
					World.keyReleased(keyBits(e));
				}
			});
			frame.setVisible(true);
			panel.requestFocusInWindow();
			new Timer(MathUtil.frameTime, e -> {
				World.update();
				panel.repaint();
			}).start();
		});
	}

	// Arrows to UP, DOWN, LEFT and RIGHT; space and Enter to FIRE; digit n to 1 << n.
	static int keyBits(KeyEvent e) {
		// Digits 0 to 9 take bits 0 to 9 (0x1 to 0x200) and the arrows start at 0x400, so no two
		// keys share a bit; an unmapped key gives 0 and changes nothing in World.
		int code = e.getKeyCode();
		if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
			return 1 << code - KeyEvent.VK_0;
		}
		if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
			return 1 << code - KeyEvent.VK_NUMPAD0;
		}
		switch (code) {
		case KeyEvent.VK_UP:
			return 0x400;
		case KeyEvent.VK_DOWN:
			return 0x800;
		case KeyEvent.VK_LEFT:
			return 0x1000;
		case KeyEvent.VK_RIGHT:
			return 0x2000;
		case KeyEvent.VK_SPACE:
		case KeyEvent.VK_ENTER:
			return 0x4000;
		default:
			return 0;
		}
	}

	// Rings, lives, time left and energy, right-aligned; the message in its box.
	private void drawHud(Graphics g) {
		PlayerKart kart = GameObject.player;
		String[] hud = { "RINGS " + kart.vars[13], "LIVES " + kart.vars[14],
				"TIME " + Math.max(0, CountdownThread.remainingMillis / 1000), "ENERGY " + kart.vars[15] };
		// Lines start 16 px down and are 14 px apart; time shows whole seconds, never below 0.
		g.setColor(Color.BLACK);
		for (int i = 0; i < hud.length; i++) {
			g.drawString(hud[i], rightEdge - g.getFontMetrics().stringWidth(hud[i]), 16 + 14 * i);
		}
		if (World.message != null) {
			// A translucent box 174 px wide between centerOffset and bottomOffset, with the
			// message centred across it and 5 px below its middle.
			g.setColor(new Color(0, 0, 0, 160));
			g.fillRect(leftOffset, centerOffset, 174, bottomOffset - centerOffset);
			g.setColor(Color.WHITE);
			g.drawString(World.message, leftOffset + (174 - g.getFontMetrics().stringWidth(World.message)) / 2,
					(centerOffset + bottomOffset) / 2 + 5);
		}
	}
}
