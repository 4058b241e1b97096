/*
 * Turns each input data file into a 1600-pixel-wide JPEG at the same index of imgFile, clipped by
 * the US boundary polygon, and records "SUCCESS" or the error text in status; run() does this on
 * the new thread, call() on the caller's thread.
 */
package org.melsatra.viz.raster;

public class DirectImageThread extends Thread {

	String bgFile;
	String usbgFile;
	String[] inFile;
	String[] outFile;
	String[] imgFile;
	String status;
	String ownerid;

	public DirectImageThread(String bndFile, String usBndFile, String[] inDataFile, String[] outDataFile, String[] imgoutFile, String jid) {
		bgFile=bndFile;
		usbgFile=usBndFile;
		inFile=inDataFile;
		outFile=outDataFile;
		imgFile=imgoutFile;
		status="";
		ownerid=jid;
	}

	public String getStatus() {
		return status;
	}

	public String getOwnerId() {
		return ownerid;
	}

	public void run() {
		action_routine();
	}

	public void call() {
		action_routine();
	}

	public void action_routine(){

		try {

			// imgFile needs at least inFile.length entries; a shorter array throws an exception
			// that ends the batch.
			for(int i=0;i<inFile.length; i++) {

				DirectImage di = new DirectImage();
				di.loadDataset(inFile[i], usbgFile);
				di.createImage(1600, imgFile[i]);
			}

			status = "SUCCESS";
			return;


		}catch(Exception e){
			// The first failure stops the loop, so files after it get no image.
			status = "error: " + e.toString();
			e.printStackTrace();
		}

	}

}
