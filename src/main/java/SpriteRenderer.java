/*
 * Loads a sprite part table from /girl.rtb into static arrays, then draws frames by blitting each
 * part through a clip. loadData must run before drawFrame, which takes images from
 * GameScreen.girlImages.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
	
	/**
	 * end holds the index of each frame's last part; anc holds two anchor shorts per part, and
	 * parts holds five bytes per part: image index, x, y, width, height.
	 */
	public static int end[];
	public static int anc[];
	public static byte parts[];
	
	private static final Random random=new Random(System.currentTimeMillis());
	
	public static final void loadData() {
		System.out.println("R_Init Started!");
		DataInputStream dis = null;
		try {
			InputStream is=Midlet.instance.getClass().getResourceAsStream("/girl.rtb");
			dis = new DataInputStream(is);
			
			short cnt=dis.readShort();
			System.out.println(cnt);
			end=new int[cnt];
			anc=new int[cnt*2];
			parts=new byte[cnt*5];
			
			int img_id=0;
			end[0]=0;
			
			for(int i=0;i<cnt;i++) {
				// Records are grouped by their leading short, and any change in it starts the next
				// frame, so the frame index grows by one even if that short jumps.
				if(img_id==dis.readShort())
					end[img_id]=i;
				else {
					img_id++;
					end[img_id]=i;
				}
				
				parts[i*5]=dis.readByte();     // img_id				
				anc[i*2]=dis.readShort();      // anchor
				anc[i*2+1]=dis.readShort();
				parts[i*5+1]=dis.readByte();   // x
				parts[i*5+2]=dis.readByte();   // y
				parts[i*5+3]=dis.readByte();   // w
				parts[i*5+4]=dis.readByte();   // h
			}
		}
		catch (Exception e){
			e.printStackTrace();
			System.out.println(e);
		}
		finally {
			try {
				if(dis != null)
					dis.close();
			}
			catch (Exception e) {
			}
		}
	}
	
	public static final Image getImage(int id){
		return GameScreen.girlImages[id];
	}
	
	public static final void drawFrame(Graphics g,int frameNo,int x,int y, int mirror, int[] clip) {
		try {
			if(frameNo==-1)
				return;
			
			int start_part;
			int end_part;
			
			if(frameNo==0)
				start_part=0;
			else
				start_part=end[frameNo-1]+1;
			
			end_part=end[frameNo];
			
			// A frame's parts run from one past the previous frame's end through its own end, and
			// frame 0 starts at part 0.
			for(int i=start_part;i<=end_part;i++) {
				Image img=getImage(parts[i*5]);
				
				int cl_x1 = x+parts[i*5+1];  //x
				int cl_y1 = y+parts[i*5+2];  //y
				int cl_w  = parts[i*5+3];
				int cl_h  = parts[i*5+4];

				g.setClip(cl_x1,cl_y1,cl_w,cl_h);
				
				// The clip array holds x, y, width and height, and is intersected with the part
				// box; parts wholly outside it are skipped.
				g.clipRect(clip[0],clip[1],clip[2],clip[3]);
				
				int w = g.getClipWidth();
				int h = g.getClipHeight();

				if(w > 0 && h > 0)
					g.drawImage(img, (x+parts[i*5+1])-anc[i*2], (y+parts[i*5+2])-anc[(i*2)+1], 0);
				
			}
		}
		
		catch (Exception e) {
			System.out.println(e);
		}
	}
	
	public static final int alignX(int width, int flags) {
		
		if((flags & Graphics.HCENTER) == Graphics.HCENTER) {
			return -(width >>> 1);
		}
		
		if((flags & Graphics.RIGHT) == Graphics.RIGHT) {
			return -width;
		}
		
		return 0;
	}
	
	public static final int alignY(int height, int flags) {
		
		if((flags & Graphics.VCENTER) == Graphics.VCENTER) {
			return -(height >>> 1);
		}
		
		if((flags & Graphics.BOTTOM) == Graphics.BOTTOM){
			return -height;
		}
		
		return 0;
	}
	
	public static final int randomInRange(final int low,final int high) {
		// Masking the sign bit keeps the remainder non-negative, so low 3 and high 5 give 3, 4 or
		// 5.
		return low + (random.nextInt() & 0x7FFFFFFF) % (high - low + 1);
	}
}
