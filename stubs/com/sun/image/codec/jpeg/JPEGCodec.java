// Stand-in for the old JDK encoder com.sun.image.codec.jpeg, which current JDKs no longer ship:
// only the members DirectImage calls; the encoding is handed on to javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
