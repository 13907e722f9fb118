/*
 * Draws text from a strip image of glyphs whose widths and x offsets the constructor reads from a
 * matching .dat resource. drawString and measureString map each character to a glyph index the
 * same way. They advance by glyph width plus spacing, and by one more pixel when bit 2 of the
 * flags field is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	// Format of .dat
	//		16-bit big-endian number of glyphs (G)
	//		G little-endian shorts, one per glyph
	//				bits 10-15 - glyph width
	//				bits 0-9 - x position in the image
	
	private short[] glyphs;
	private Image img;
	private int dx1;
	public int lineHeight;
	private int length;
	private int index;
	private int dw;
	public int spaceWidth;
	public int spacing;
	public int padding;
	public int flags;
	
	public BitmapFont(String fontName) {
		glyphs = null;
		img = null;
		dx1 = 0;
		lineHeight = 0;
		length = 0;
		spaceWidth = 6;
		spacing = 1;
		padding = 0;
		flags = 4;
		
		
		try
		{
			img = Image.createImage("/"+fontName + ".png");
		}
		catch (IOException e)
		{
			img = null;
		}
		
		// One pixel of leading is added below the image height.
		lineHeight = img.getHeight() + 1;
		
		InputStream is = getClass().getResourceAsStream("/"+fontName + ".dat");
		
		try
		{			
			length = 0;
			// The glyph count is big-endian, but each glyph entry below is put together low byte
			// first.
			length = is.read();
			length <<= 8;
			length += is.read();
			System.out.println("Sym count = " + length);
			glyphs = new short[length];
			
			for(index = 0; index < length; index++) {
				glyphs[index] = 0;
				glyphs[index] += is.read();
				glyphs[index] += is.read()<<8;
			}
		}
		
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public final int drawString(String string, Graphics g, int x, int y, int flags)
	{
		// Alignment uses the flags parameter, while the extra shadow pixel comes from the flags
		// field.
		int xx = (alignX(measureString(string), flags) + x);
		int yy = (alignY(lineHeight, flags) + y);
		int xin=xx;
		int gw=0;
		
		dw = 256;
		boolean shadow = (this.flags&2)!=0;
		dx1 = shadow ? 1 : 0;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		
		g.setClip(xx, yy, dw, lineHeight);
		
		for(int index = 0; index < string.length(); index++) {
			// font starts at 0x21  '!'

			char c=string.charAt(index);
			// Codes above 140 are shifted down by 64 onto glyphs past the ASCII run, so 192
			// becomes 128, which is glyph index 95.
			if(c>140)
				c-=64;
			
			if(c!=0x20 && c-0x21 <= length-1) { // 0x20 ==' '
				
				if(c<32)
				{
					if(c=='\n')
					{
						yy += lineHeight;
						xx=xin;
					}
				}
				else
				{
					gw = glyphs[c-0x21] >> 10;								
					
					g.setClip(xin, yy, dw, lineHeight);
					
					// Narrowing the clip to the glyph box and drawing the whole strip shifted by
					// the glyph's x shows just that glyph: with x 40, width 7 and xx 100 the strip
					// starts at 60 and columns 40 to 46 appear.
					g.clipRect(xx, yy, gw, lineHeight);
					
					g.drawImage(img, (xx-(glyphs[c-0x21] & 0x03ff)), yy, 0);
					xx += ((gw + spacing) + dx1);
				}
			}
			else { 
				xx += (spaceWidth + dx1);
			}
		}
		g.setClip(cx, cy, cw, ch);
		return 0;
	}
	
	public final int measureString(String string)
	{
		int c = 0;
		int x = 0;
		
		dx1 = (flags&2)!=0 ? 1:0;
		
		for(int index = 0; index < string.length(); index++) {
			// font starts at 0x21
			c=string.charAt(index);
			if(c>140)
				c-=64;
			
			// Spaces, control characters and codes past the glyph count advance 9 pixels each.
			if(c<=32 || c-0x21 > length-1) {// 0x20 ==' ', and what drawString skips
				x+=9; // handle space
			}
			else {	
				int len=glyphs[c-0x21] >> 10;
				x += ((len + spacing) + dx1);
			}
		}
		
		return x;
	}
	
	public static final int alignX(int width, int flags) {
		
		if((flags & Graphics.HCENTER) == Graphics.HCENTER) {
			// Centering returns minus half the width, so width 50 gives -25, and RIGHT gives -50.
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
	
}
