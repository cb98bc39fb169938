/*
 * Holds a width×height grid of 8-bit values, one byte per pixel in row-major order. It turns them
 * into SWT images by using the bytes as per-pixel alpha over a solid colour. The values come from
 * a formula (MathTexture), from the red channel of an image region, or from a caller's array. The
 * public constructor and setData reject any other length than width*height. The reverse variants
 * use the bitwise-inverted bytes, computed once and cached.
 */
package jp.welvebex.szm.utils.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class Texture{
	public final int width;
	public final int height;
	private byte[] data;
	private byte[] reverseData;

	/**
	 * getValue is 1 at the centre and falls to 0 at the radius. With radius 10, point (10,15) is 5
	 * away, gives 0.5 and is stored as 128. Corners go negative and clamp to 0.
	 */
	public static Texture createSphereTexture(final int radius){
		return new MathTexture(radius*2, radius*2){
			protected float getValue(int x, int y) {
				return (float) (radius - Math.sqrt((x-radius)*(x-radius) + (y-radius)*(y-radius))) / radius;
			}
		};
	}

	public static abstract class MathTexture extends Texture{
		protected MathTexture(int width, int height) {
			super(width, height);
			setData(createData());
		}

		protected byte[] createData() {
			byte[] values = new byte[width * height];
			for(int y = 0; y < height; y++){
				for(int x = 0; x < width; x++){
					int value = Math.round(255 * getValue(x,y));
					if(value > 255)value = 255;
					if(value <    0)value =   0;
					// 255 is stored as signed byte -1; SWT reads alpha bytes as unsigned 0–255.
					values[y * width + x] = (byte) value;
				}
			}
			return values;
		}
		/**計算法。0.0-1.0までの値を返す -> 255倍される*/
		protected abstract float getValue(int x, int y);
	}


	public static Texture extractImageTexture(Image image,Rectangle bounds){
		// Drawing at -x,-y moves the region's top-left corner to the origin of a new image the
		// size of the region. That image is disposed once its pixel data has been read.
		Image im = new Image(null,bounds.width,bounds.height);
		GC gc = new GC(im);
		gc.drawImage(image, -bounds.x, -bounds.y);
		gc.dispose();
		ImageData data = im.getImageData();
		im.dispose();

		RGB[] rgb = data.getRGBs();

		byte[] targetData = new byte[bounds.width * bounds.height];

		for (int y = 0; y < bounds.height; y++) {
			for (int x = 0; x < bounds.width; x++) {
				int v = data.getPixel(x, y);
				// A null RGB array means a direct palette, and the value is 255 minus bits 16–23
				// of the pixel. Otherwise the pixel is a palette index, and its red component is
				// used.
				if(rgb == null){
					targetData[x + y * bounds.width] = (byte) (255 - ((v >> 16) & 0xff));
				}else{
					targetData[x + y * bounds.width] = (byte) rgb[v].red;
				}
			}
		}

		return new Texture(bounds.width, bounds.height, targetData);
	}

	public static Texture extractImageTexture(Image image, int x, int y, int width, int height){
		return extractImageTexture(image,new Rectangle(x,y,width,height));
	}

	public static Texture extractImageTexture(Image image){
		return extractImageTexture(image, image.getBounds());
	}

	public Texture(int width, int height, byte[] data){
		this.width = width;
		this.height = height;

		if(data.length != width * height)throw new RuntimeException();

		this.data = data;
	}

	protected Texture(int width, int height){
		this.width = width;
		this.height = height;
	}

	public Image createImage(Color foreground, Color background){
		Image foreImage = createAlphaImage(foreground);

		Image result = new Image(null,width,height);
		GC gc = new GC(result);
		gc.setBackground(background);
		gc.fillRectangle(0, 0, width, height);
		gc.drawImage(foreImage, 0, 0);
		gc.dispose();

		foreImage.dispose();

		return result;
	}

	public Image createAlphaImage(Color color){
		return createAlphaImage(color, getData());
	}

	public Image createReverseAlphaImage(Color color){
		return createAlphaImage(color, getReverseData());
	}

	private Image createAlphaImage(Color color, byte[] alpha) {
		PaletteData pal = new PaletteData(new RGB[] {
				color.getRGB(),
				new RGB(0,0,0),
				new RGB(1,2,3),
				new RGB(255,255,255)
		});
		// Pixel data starts at all zeros, so every pixel shows palette entry 0, the given colour.
		// alphaData then sets each pixel's opacity from the texture.
		ImageData data = new ImageData(width, height, 2, pal);
		data.alphaData = alpha;
		return new Image(null,data);
	}

	public byte[] getData(){
		return data;
	}

	public byte[] getReverseData(){
		if(this.reverseData == null){
			this.reverseData = new byte[getData().length];
			for(int i=0;i<reverseData.length;i++){
				// The bitwise NOT of a byte equals 255 minus its unsigned value; for example, 200
				// becomes 55.
				reverseData[i] = (byte) (~(data[i]));
			}
		}
		return this.reverseData;
	}

	public void setData(byte[] data){
		if(data.length != width * height)throw new RuntimeException();

		this.data = data;
	}

}
