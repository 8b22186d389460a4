import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FrameSequence {
	
	private byte frameCount;
	private MultiPartEffect[] frames;
	private int frameIndex=0;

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
			frames = new MultiPartEffect[frameCount];
			
			for (int i=0;i-frames.length<0;i++) {
				frames[i] = new MultiPartEffect();
				frames[i].load(in);
			}
			
			// skipped: three ints per entry
			for (int i=0;i-headerCount<0;i++) {
				in.readInt(); in.readInt(); in.readInt();
			}
		} catch (IOException e) {e.printStackTrace();}
	}
	
	public final void draw(Graphics g,int x,int y) {
		if (frames[frameIndex].drawParts(g,x,y)) {
			frameIndex++;
			// Wraps once frameIndex reaches frameCount: with 4 frames, index 3 advances to 4 and
			// resets to 0.
			if (frameIndex-frameCount+1>0) frameIndex = 0;
		}
	}
	
	public final byte getCurrentType() {
		return frames[frameIndex].getPriority();
	}
}
