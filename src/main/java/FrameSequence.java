import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FrameSequence {
	
	private byte frameCount;
	MultiPartEffect[] cells;
	int cellIndex=0;

	/**
	 * Layout is 9 skipped bytes, a frame count, an entry count, the frames, then three ints per
	 * entry. All of it is read so the stream ends past this block.
	 */
	public final void readFrames(DataInputStream in) {
		try {
			// first 9 bytes: idiosyncrasies to deal with.
			in.readInt(); in.readInt(); in.readByte();
			this.frameCount = in.readByte();
			final byte headerCount = in.readByte();
			cells = new MultiPartEffect[frameCount];
			
			for (int i=0;i-cells.length<0;i++) {
				cells[i] = new MultiPartEffect();
				cells[i].load(in);
			}
			
			// skipped: three ints per entry
			for (int i=0;i-headerCount<0;i++) {
				in.readInt(); in.readInt(); in.readInt();
			}
		} catch (IOException e) {e.printStackTrace();}
	}
	
	public final void draw(Graphics g,int x,int y) {
		if (cells[cellIndex].drawParts(g,x,y)) {
			cellIndex++;
			// Wraps once cellIndex reaches frameCount: with 4 frames, index 3 advances to 4 and
			// resets to 0.
			if (cellIndex-frameCount+1>0) cellIndex = 0;
		}
	}
	
	public final byte getCurrentType() {
		return cells[cellIndex].getPriority();
	}
}
