/*
 * Keeps the hero's place, facing and state; paint draws the state's FrameSequence and advances its
 * cellIndex whenever drawTimed reports that the cell's time is up.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The hero: where it stands, what it is doing and its animations, one FrameSequence per state
 * (states past the last sequence wrap round).
 */
public final class Actor {

	public int state;
	public int x;
	public int y;
	public boolean facingLeft;
	public int runSpeed = 6;
	public int climbSpeed = 4;
	public FrameSequence[] frames;

	public Actor(FrameSequence[] frames) {
		this.frames = frames;
	}

	/**
	 * Draws the current cell at x - left, mirrored when facing left, and moves to the next cell
	 * once its time is up.
	 */
	public final void paint(Graphics g, int left) {
		FrameSequence sequence = frames[state % frames.length];
		if (sequence.cells[sequence.cellIndex].drawTimed(g, x - left, y, facingLeft ? 1 : 0)) {
			// cellIndex lives in the sequence, so a state resumes where it stopped; with three
			// cells it runs 0, 1, 2, 0.
			sequence.cellIndex = (sequence.cellIndex + 1) % sequence.cells.length;
		}
	}
}
