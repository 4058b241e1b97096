package org.melsatra.viz.raster;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/*
- representation of raw data in image format
*/

public class DirectImage {

	// US canadian boundary polygon coordinates
	int uspolygonX[];
	int uspolygonY[];


	/*
	coordinates and values are multiplied with PRECISION and kept as integers
	*/

	public static final int PRECISION=1000;

	// color grid of the data, indexed [row][column]
	int[][] Z;
	long zmin, zmax;
	/**
	 * Wr is the column count and Hr the row count of Z. Wu and Hu are one cell's width and height
	 * in PRECISION-scaled units.
	 */
	int Wr, Hr; //resolution parameters
	double Wu, Hu; //width/height per unit resolution
	long Wd,Hd,ZVd; //x,y,z range as value
	/**
	 * That makes 1276 color steps. getColor maps zmin to 0 and zmax to 1276, which is the magenta
	 * end.
	 */
	public static final int COLORNUM=255*5+1; // data color gradient
	/**
	 * This is OR-ed into every color. The output image is TYPE_INT_RGB, so the top byte is never
	 * drawn.
	 */
	int opacity=0;

	// size of the requested image
	int Wi,Hi;

	// load US canadian boundary polygon data
	private void loadUSPolygon(String usbgFile) throws IOException, NullPointerException {

		// The first line must be NUM=<count>. Each later line with at least two numbers is one
		// vertex. NUM sizes the arrays, so more than NUM vertex lines throw.
		File usbgf = new File(usbgFile);
		int num = 0;

		if(usbgf.isFile() && usbgf.canRead()) {
			BufferedReader fr = new BufferedReader( new FileReader( usbgFile ));
			String aline;

			// read header
			boolean headerDone = false;
			int i=0;
			while ((aline = fr.readLine()) != null) {
				if(!headerDone) {
					if(aline.startsWith("NUM=")) {
						num = Integer.parseInt(aline.substring(4));
						uspolygonX = new int[num];
						uspolygonY = new int[num];
						headerDone = true;
					} else throw new IOException("US boundary polygon file format error: incorrect header");
				} else {
					// body
					String str_xy[] = aline.split("\\s+");
					if(str_xy!=null && str_xy.length>=2) {
						uspolygonX[i]= (int) (Double.parseDouble(str_xy[0])*PRECISION);
						uspolygonY[i]= (int) (Double.parseDouble(str_xy[1])*PRECISION);
						i++;
					}
				}
			}
			fr.close();
		} else throw new IOException("US boundary polygon file not readable: "+usbgFile);

		System.out.println("DirectImage: loaded US boundary polygon "+uspolygonX.length+" of "+num+" edges");
	}

	// point-in-polygon test using the even-odd crossing rule
	private boolean isInside(int x, int y) {
		boolean oddNodes = false;
		int j=0;
		// j runs one step ahead of i and wraps to 0, so the closing edge from the last vertex back
		// to the first is tested too.
		int polySides = uspolygonX.length;
		for (int i=0; i<polySides; i++) {
			j++;
			if (j==polySides) j=0;
			// This is a half-open test on y. Horizontal edges never reach the division, and a
			// vertex shared by two edges counts as one crossing.
			if ( ((uspolygonY[i]<y) && (uspolygonY[j]>=y)) || ((uspolygonY[j]<y) && (uspolygonY[i]>=y)) )   {
			// This is where the edge meets the horizontal line through y, computed in double so
			// the product cannot overflow int. A crossing left of x flips the parity.
			if ( uspolygonX[i]+1.0*(uspolygonX[j]-uspolygonX[i])*(y-uspolygonY[i])/(uspolygonY[j]-uspolygonY[i]) < x )
			oddNodes=!oddNodes;
			}
		}
		return oddNodes;
	}

	// loading dataset file into image matrix //
	public void loadDataset(String inFile, String boundaryFile) throws IOException{

		File inf = new File(inFile);

		long xmin=0,ymin=0,xmax=0,ymax=0;
		int x,y;
		double xo,yo,zo; //original data value
		int i=0;
		int outofbound=0; //counting out of bound points

		// load canadian boundary polygon
		boolean boundaryMode = boundaryFile!=null && !boundaryFile.equals("");

		if(boundaryMode) {
			try {
				loadUSPolygon(boundaryFile);
			} catch(Exception be) {
				// report boundary loading failures and pass them on to the caller
				be.printStackTrace();
				throw be;
			}
		}

		if(inf.isFile() && inf.canRead()){
			BufferedReader fr = new BufferedReader( new FileReader( inFile ));

			String aline;

			// read header
			boolean headerDone = false;

			while ((aline = fr.readLine()) != null) {

				if(!headerDone) {
					// The header order is rows, columns, xmin, ymin, xmax, ymax, zmin, zmax. It
					// must be the first line.
					if(aline.startsWith("HEADER=")) {
						String h_params[] = aline.substring(7).split("\\s+");

						// define image resolution
						Hr = Integer.parseInt(h_params[0]);
						Wr = Integer.parseInt(h_params[1]);
						Z = new int[Hr][Wr];

						// xmin, ymin, xmax, ymax
						xmin = (long) (Double.parseDouble(h_params[2])*PRECISION);
						ymin = (long) (Double.parseDouble(h_params[3])*PRECISION);
						xmax = (long) (Double.parseDouble(h_params[4])*PRECISION);
						ymax = (long) (Double.parseDouble(h_params[5])*PRECISION);

						// value range
						zmin = (long) (Double.parseDouble(h_params[6])*PRECISION);
						zmax = (long) (Double.parseDouble(h_params[7])*PRECISION);

						Wd = xmax - xmin;
						Hd = ymax - ymin;
						ZVd = zmax - zmin;
						Wu = Wd*1.0/Wr;
						Hu = Hd*1.0/Hr;

						headerDone = true;
					} else throw new IOException("IDW result file format error: incorrect header");
				} else {
					String str_xyz[] = aline.split("\\s+");
					if(str_xyz==null || str_xyz.length<3) continue;

					xo= Double.parseDouble(str_xyz[0])*PRECISION;
					yo= Double.parseDouble(str_xyz[1])*PRECISION;
					zo= Double.parseDouble(str_xyz[2])*PRECISION;

					// x and y are corrected to match the geographical coordinates
					x = (int) (( (xo-xmin+Wu/2) * Wr)/Wd);
					// Row 0 is ymax. The factor grows linearly from 0.9486 at ymin to 1.1053 at
					// ymax. The highest row reached is about 0.9486*Hr, so the bottom rows get no
					// points and are left to the gap fill.
					y = (int) (( (ymax-yo-Hu/2) * Hr* (0.9486 + 0.1567* (yo-ymin)/Hd) )/Hd);

					// points mapped outside the grid are counted and skipped
					if(x<0 || x>=Wr || y<0 || y>=Hr) {
						outofbound++;
						continue;
					}

					// if boundary mode is on, points outside the boundary polygon are painted white
					if(boundaryMode && !isInside((int)xo,(int)yo)) Z[y][x]=0xFFFFFF;
					else Z[y][x] = getColor((long)zo);
					// This counts accepted points, including repeats of a cell, so the warning
					// below compares counts, not distinct cells.
					i++;
				}
			}

			fr.close();
			if(!headerDone) throw new IOException("IDW result file format error: incorrect header");

			// scan the first column for runs of empty rows and fill them from neighbouring rows
			int end = -1, start = -1;
			for(int ih=0;ih<Hr;ih++) {
				if(Z[ih][0]==0) {
					if(start==-1) {
						start=ih;
						end=ih;
					} else end=ih;
				} else {
					// fill the finished run
					if(start>-1) {
						fillGap(start,end);
						start = end = -1;
					}
				}
			}
			// run reaching the last row
			if(end==Hr-1) fillGap(start,end);

		} else throw new IOException("IDW result file not readable: "+inFile);

		System.out.println("DirectImage: loaded dataset "+inFile+" with resolution "+Hr+"*"+Wr+", data coord range "+Hd+"*"+Wd);
		if(i<Wr*Hr) System.err.println("DirectImage: data points not complete for the "+Hr+"*"+Wr+" unit grid");
		if(outofbound>0) System.err.println("DirectImage: loaded with "+outofbound+" out-of-bound data points");

	}

	// fill gap rows by copying the nearest non-empty neighbouring rows
	private void fillGap(int start, int end) {

		// A run touching row 0 copies the row after it, and a run touching the last row copies the
		// row before it. A run covering every row is left as is. An inner run splits at its
		// middle: start=3, end=6 fills rows 3-4 from row 2 and rows 5-6 from row 7.
		for(int j=start;j<=end;j++) {
			if(start==0 && end<Hr-1) for(int k=0;k<Wr;k++) { Z[j][k]=Z[end+1][k]; } // start strip color same as end
			else if(end==Hr-1 && start>0) for(int k=0;k<Wr;k++) { Z[j][k]=Z[start-1][k]; } // end strip same as start strip
			else if(start==0 && end==Hr-1) { } // no neighbouring rows to copy from
			else {
				if(j < (start+(end-start+1)/2) ) for(int k=0;k<Wr;k++) { Z[j][k]=Z[start-1][k];	} // fill up to the center of the missing strip
				else for(int k=0;k<Wr;k++) { Z[j][k]=Z[end+1][k]; }
			}
		}

	}


    private int getColor(long z){
	// For example, zmin=0, zmax=1000, z=500 gives val=638, the green-to-yellow band:
	// (128<<16)|0xFF00. Below zmin gives plain blue, and val 1276 or more gives magenta.
	int val = (int) ((z-zmin)*COLORNUM*1.0/(zmax-zmin));
		if(val<0) return 0x00FF | opacity;
		else if(val>=0 && val <255)
        	return val<<8 | 0x0000FF | opacity; // blue to cyan
		else if(val>=255 && val <510)
		return (255-(val-255)) | 0x0000FF00 |opacity; // cyan to green
		else if(val>=510 && val <765)
        	return (val-510)<<16 | 0x0000FF00 | opacity; // green to yellow
		else if(val>=765 && val <=1020)
        	return ((255-(val-765))<<8) | 0x00FF0000 | opacity; // yellow to red
		else if(val>=1020 && val <=1275)
			return (val-1020) | 0x00FF0000 | opacity; // red to magenta
		else return 0x00FF00FF | opacity;
    }

	public void createImage(int Wi, String imgFile) throws IOException {
		// image height follows a 1600:1024 aspect ratio
		int Hi = (int) (Wi*1024*1.0/1600);

	int z,outofbound=0;

	// A width of 1 rounds Hi to 0, and then nothing is drawn or written.
	if(Wi>0 && Hi>0) {
		try{
            BufferedImage bimg=new BufferedImage(Wi, Hi, BufferedImage.TYPE_INT_RGB);
			DataBuffer db=bimg.getRaster().getDataBuffer();

			for(int yi=0;yi<Hi;yi++) {

				for(int xi=0;xi<Wi;xi++) {
					// This is nearest-neighbour sampling. For example, Wi=1600 with Wr=400 gives
					// four pixels per cell.
					int x = (int) (xi*Wr*1.0/Wi);
					int y = (int) (yi*Hr*1.0/Hi);

					if(x<0||x>=Wr || y<0||y>=Hr) {
						outofbound++;
						z=0; //0 value if out of bound
					} else z=Z[y][x];
					// TYPE_INT_RGB holds one packed 0xRRGGBB int per pixel in row-major order, so
					// the color goes in directly.
					db.setElem(yi*Wi+xi, z);
				}
			}

			if(outofbound>0) System.out.println("DirectImage: createImage() found "+outofbound+" out-of-bound pixels.");

			File file=new File(imgFile);
            FileOutputStream out=new FileOutputStream(file);
            JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(out);
            JPEGEncodeParam param=encoder.getDefaultJPEGEncodeParam(bimg);
            // 1.0 is the highest JPEG quality.
            param.setQuality(1.0f,false);
			encoder.setJPEGEncodeParam(param);
            encoder.encode(bimg);
            out.close();

		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	}


    public static void main(String [] args){
	try{
		DirectImage di = new DirectImage();

		di.loadDataset("/home/user/tmp/tmp/5result.dat", "/home/user/tmp/tmp/b2.dat");
		di.createImage(1600, "/tmp/test6.jpg");
	}catch(Exception e){
		e.printStackTrace();
	}
    }
}
