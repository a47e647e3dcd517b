/*
 * Turns invitation objects into square ARGB QR images and turns camera luminance frames back into
 * invitation text, using ZXing in both directions. The four rendering entry points each pick the
 * invite's text form and share one size-checked encoder. For reading, luminance packs a strided Y
 * plane into a dense array. decodeInvitationText then tries the frame in up to four 90-degree
 * rotations and accepts the first QR whose text parses as one of four invitation kinds. Bad sizes
 * or frames raise IllegalArgumentException, while a missing or unrecognized code returns null.
 */
package club.nordalin.snooker;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/** QR rendering and camera-frame decoding for invitations. */
public final class MarkerQrCode {
	private MarkerQrCode() {
	}

	/** Renders ARGB pixels with a quiet zone. */
	public static int[] pixels(MarkerInvite invite, int pixels) {
		if (invite == null) throw new IllegalArgumentException("Invitation required.");
		return checkedPixels(invite.webText(), pixels);
	}

	/** Renders ARGB pixels for a phone-remote QR code. */
	public static int[] remotePixels(PhoneRemoteInvite invite, int pixels) {
		if (invite == null) throw new IllegalArgumentException("Invitation required.");
		return checkedPixels(invite.webText(), pixels);
	}

	/** Renders ARGB pixels for a local referee QR code. */
	public static int[] remotePixels(LocalRefereeInvite invite, int pixels) {
		if (invite == null) throw new IllegalArgumentException("Invitation required.");
		return checkedPixels(invite.qrText(), pixels);
	}

	/** Renders ARGB pixels for a local marker QR code. */
	public static int[] markerPixels(LocalMarkerInvite invite, int pixels) {
		if (invite == null) throw new IllegalArgumentException("Invitation required.");
		return checkedPixels(invite.qrText(), pixels);
	}

	private static int[] checkedPixels(String text, int pixels) {
		// The image is square and its side is limited to 192–1024 pixels; the encoder is asked for
		// exactly that size, so each matrix cell maps to one array element.
		if (pixels < 192 || pixels > 1024) throw new IllegalArgumentException("Invalid QR size.");
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			// Medium error correction and a four-module margin give the quiet zone that scanners
			// need around the symbol.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			hints.put(EncodeHintType.MARGIN, 4);
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, pixels, pixels, hints);
			int[] colors = new int[pixels * pixels];
			for (int y = 0; y < pixels; y++) {
				for (int x = 0; x < pixels; x++) {
					// Row-major order: set modules become opaque black and all other pixels become
					// opaque white.
					colors[y * pixels + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			return colors;
		} catch (WriterException e) {
			// Encoder failures, such as text too long for any QR version, are reported as
			// IllegalArgumentException without the cause.
			throw new IllegalArgumentException("Unable to create invitation QR.");
		}
	}

	/** Copies a strided luminance plane into a packed byte array. */
	public static byte[] luminance(ByteBuffer yBuffer, int width, int height, int rowStride,
			int pixelStride) {
		checkSize(width, height);
		// A row must hold at least (width-1)*pixelStride+1 bytes, computed in long to avoid int
		// overflow; for example, width 640 with pixelStride 2 needs rowStride of at least 1279.
		if (yBuffer == null || pixelStride < 1 || pixelStride > 8 || (long) rowStride < (long) (width - 1) * pixelStride + 1L)
			throw new IllegalArgumentException("Invalid camera frame.");
		// The last sample read sits at (height-1)*rowStride+(width-1)*pixelStride past the buffer
		// position, so that offset must fall within remaining().
		if ((long) (height - 1) * rowStride + (long) (width - 1) * pixelStride + 1L > yBuffer.remaining())
			throw new IllegalArgumentException("Incomplete camera frame.");
		byte[] result = new byte[width * height];
		// Absolute reads on a duplicate, offset from the current position, leave the caller's
		// buffer position and limit unchanged.
		ByteBuffer y = yBuffer.duplicate();
		int base = y.position();
		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				result[row * width + column] = y.get(base + row * rowStride + column * pixelStride);
			}
		}
		return result;
	}

	/**
	 * Returns only a MarkerInvite: texts of the other invitation kinds that MarkerInvite.parse
	 * rejects produce null, just as a frame with no QR does.
	 */
	public static MarkerInvite decode(byte[] luminance, int width, int height) {
		String text = decodeInvitationText(luminance, width, height);
		if (text == null) return null;
		try {
			return MarkerInvite.parse(text);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/** Decodes a QR from a luminance frame in up to four rotations and returns the first valid invitation text. */
	public static String decodeInvitationText(byte[] luminance, int width, int height) {
		checkSize(width, height);
		// The array must be a packed plane of exactly width*height bytes, like the output of
		// luminance.
		if (luminance == null || luminance.length != width * height)
			throw new IllegalArgumentException("Invalid camera frame.");
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		for (int attempt = 0; attempt < 4; attempt++) {
			QRCodeReader reader = new QRCodeReader();
			int currentWidth = width;
			int currentHeight = height;
			try {
				// Uses the whole frame with no crop and no horizontal mirroring.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
						0, 0, currentWidth, currentHeight, false);
				String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
				// Parsers are tried in a fixed order, and the first one that accepts returns its
				// canonical text instead of the raw scan; text that all four reject falls through
				// to the next rotation.
				try {
					return MarkerInvite.parse(text).webText();
				} catch (IllegalArgumentException ignored) {
				}
				try {
					return PhoneRemoteInvite.parse(text).webText();
				} catch (IllegalArgumentException ignored) {
				}
				// try-with-resources closes each local invitation once its qrText has been taken,
				// whether parsing succeeds or not.
				try (LocalRefereeInvite invite = LocalRefereeInvite.parse(text)) {
					return invite.qrText();
				} catch (IllegalArgumentException ignored) {
				}
				try (LocalMarkerInvite invite = LocalMarkerInvite.parse(text)) {
					return invite.qrText();
				} catch (IllegalArgumentException ignored) {
				}
			} catch (ReaderException failed) {
				// no QR found in this orientation; try the next rotation
			} catch (IllegalArgumentException invalidSource) {
				// unusable source for this orientation; try the next rotation
			} finally {
				reader.reset();
			}
			// After the fourth try the loop stops without rotating again, so at most three
			// rotations are built.
			if (attempt == 3) break;
			// rotate the frame by 90 degrees clockwise
			byte[] rotated = new byte[luminance.length];
			for (int row = 0; row < height; row++) {
				for (int column = 0; column < width; column++) {
					// Clockwise rotation: the pixel at (row, column) moves to new row column and
					// new column height-1-row, and the new width is the old height. For a width-4,
					// height-2 frame, row 0 column 3 goes to index 3*2+1=7.
					rotated[column * height + height - row - 1] = luminance[row * width + column];
				}
			}
			luminance = rotated;
			int swap = width;
			width = height;
			height = swap;
		}
		return null;
	}

	private static void checkSize(int width, int height) {
		// Besides the per-side limit of 1920, total pixels are capped at 2,073,600, so 1920 by
		// 1080 passes and 1920 by 1920 fails; the cap also keeps width*height within int range.
		if (width < 32 || height < 32 || width > 1920 || height > 1920 ||
				(long) width * height > 2_073_600L) {
			throw new IllegalArgumentException("Camera frame size is unsupported.");
		}
	}
}
