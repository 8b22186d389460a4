/*
 * One animation cell built from clipped layers: each layer shows a clipWidth by clipHeight
 * rectangle of an image in Assets.images, taken from (anchorX, anchorY) in that image and placed
 * at an offset from the draw point. load reads a cell from a stream, and copyFrom duplicates one.
 * draw paints every layer, mirrored through the DirectGraphics extension when asked. drawTimed
 * adds a per-cell timer that tells callers when to step to the next cell; GameProgress.hit reads
 * extraX[2] and extraX[3] as a strike's reach.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MultiPartEffect {
	
	private byte layerCount;

	private byte[] imageIndices;
	private int[] xOffsets;
	private int[] yOffsets;
	/**
	 * The source position, inside the image, of the layer rectangle's top-left corner.
	 */
	private int[] anchorX;
	private int[] anchorY;
	private int[] clipWidths;
	private int[] clipHeights;
	/**
	 * Created once with four entries; load and copyFrom write into these arrays rather than
	 * replace them, so an array returned by getExtraX sees later loads.
	 */
	private int[] extraX = new int[4];
	private int[] extraY = new int[4];
	
	// variables for X-axis flipping
	private DirectGraphics directGraphics;

	private byte priority;

	// variables for frame timing
	private long startTime;
	private boolean timerStarted;
	
	public final void draw(Graphics g,int x,int y,int flip) {
		// The DirectGraphics wrapper is fetched on each call because it belongs to the Graphics
		// passed in.
		directGraphics = DirectUtils.getDirectGraphics(g);
		
		// Layers are drawn in array order, so later layers cover earlier ones.
		for (byte i=0;i-layerCount<0;i++) {
			
			// flip 0 draws unflipped only, 1 mirrored only, 2 both.
			if(flip==0 || flip-2==0) {
				// draw unflipped image
				g.setClip(
					x+xOffsets[i],
					y+yOffsets[i],
					clipWidths[i],
					clipHeights[i]
				);
				// With x 100, xOffset 10, anchorX 16 and clip width 20, the image is drawn at 94,
				// and the clip from 110 to 130 shows its columns 16 to 35.
				g.drawImage(
					Assets.images[
						imageIndices[i]
					],
					(x+xOffsets[i])-anchorX[i],
					(y+yOffsets[i])-anchorY[i],
					0
				);
			}	
			// The mirrored clip reflects the layer about x. With x=100, xOffset 10 and clip width
			// 20, the unflipped clip spans 110..130 and the mirrored one 70..90.
			if(flip-1==0 || flip-2==0) {
				// draw (reverse) flipped image
				g.setClip(
					x-(xOffsets[i]+clipWidths[i]),
					y+yOffsets[i],
					clipWidths[i],
					clipHeights[i]
				);
				// Shifting left by imageWidth-anchorX-clipWidth puts the same source strip inside
				// the mirrored clip. With image width 64, anchorX 16 and clip width 20, the image
				// starts at 70-28=42.
				directGraphics.drawImage(
					Assets.images[
						imageIndices[i]
					],
					(x-(xOffsets[i]+clipWidths[i]))
					-((Assets.images[imageIndices[i]].getWidth()-anchorX[i])
					-clipWidths[i]),
					(y+yOffsets[i])-anchorY[i],
					0,
					DirectGraphics.FLIP_HORIZONTAL
				);
			}
		}
	}
	
	public final boolean drawTimed(Graphics g,int x,int y,int flip) {
		if(!timerStarted) {
			// frame timer not started yet, so start it.
			timerStarted=true;
			startTime=System.currentTimeMillis();
		}
		
		// The cell is drawn on every call, whether or not its time is up.
		draw(g, x, y, flip);
		
		// True once more than 6 ms have passed since the first draw of this frame. The timer is
		// then cleared so the next call starts timing again.
		if(System.currentTimeMillis()-startTime-6>0) {
			// time to move to next frame.
			timerStarted=false;
			return true;
		} else {
			// keep waiting for frame timer to expire.
			return false;
		}
	}
	
	/**
	 * Draws unflipped; true once the frame's time is up.
	 */
	public final boolean drawParts(Graphics g,int x,int y) {
		return drawTimed(g, x, y, 0);
	}

	public final byte getPriority() {
		return priority;
	}

	/**
	 * Layer arrays are newly allocated so the copy shares none with the source. extraX and extraY
	 * are copied into this object's own arrays.
	 */
	public final void copyFrom(MultiPartEffect hLay) {
		layerCount=hLay.layerCount;
		imageIndices=new byte[layerCount];
		xOffsets=new int[layerCount];
		yOffsets=new int[layerCount];
		anchorX=new int[layerCount];
		anchorY=new int[layerCount];
		clipWidths=new int[layerCount];
		clipHeights=new int[layerCount];
		
		for (byte i=0;i-layerCount<0;i++) {
			imageIndices[i]=hLay.imageIndices[i];
			xOffsets[i]=hLay.xOffsets[i];
			yOffsets[i]=hLay.yOffsets[i];
			anchorX[i]=hLay.anchorX[i];
			anchorY[i]=hLay.anchorY[i];
			clipWidths[i]=hLay.clipWidths[i];
			clipHeights[i]=hLay.clipHeights[i];
		}
		
		for (byte i=0;i-4<0;i++) {
			extraX[i]=hLay.extraX[i];
			extraY[i]=hLay.extraY[i];
		}
	}
	
	/**
	 * Layout is a count byte, two ignored ints, one byte and six ints per layer, then a flag byte
	 * and four ints for extraX, the same for extraY, and the priority byte. A flag of zero or less
	 * leaves those extra values as they were.
	 */
	public final void load(DataInputStream in) {
		try {		
			// layerCount is a byte, so a loaded cell holds at most 127 layers.
			layerCount=in.readByte();
			in.readInt();
			in.readInt();
			
			imageIndices=new byte[layerCount];
			xOffsets=new int[layerCount];
			yOffsets=new int[layerCount];
			anchorX=new int[layerCount];
			anchorY=new int[layerCount];
			clipWidths=new int[layerCount];
			clipHeights=new int[layerCount];
			
			for (byte i=0;i-layerCount<0;i++) {
				imageIndices[i] = in.readByte();
				xOffsets[i] = in.readInt();
				yOffsets[i] = in.readInt();
				anchorX[i] = in.readInt();
				anchorY[i] = in.readInt();
				clipWidths[i] = in.readInt();
				clipHeights[i] = in.readInt();
			}
	
			final byte hitCase1 = in.readByte();
			if(hitCase1 > 0) 
				for (byte i=0;i-4<0;i++) 
					extraX[i] = in.readInt();
			
			final byte hitCase2 = in.readByte();
			if(hitCase2 > 0) 
				for (byte i=0;i-4<0;i++) 
					extraY[i] = in.readInt();
			
			priority = in.readByte();

		} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Returns the internal array, so writes by the caller change this object.
	 */
	public final int[] getExtraX() {
		return extraX;
	}
	public final int[] getExtraY() {
		return extraY;
	}
}
