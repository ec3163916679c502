/*
 * Plain mutable holder classes for the multimedia protocol's media type, device, allocator and
 * sample properties, and for its video and audio format blocks. Because they are nested in an
 * interface, each is implicitly static and public, so same-package code such as StreamContext uses
 * them as ProtocolTypes.X. The classes carry no behaviour beyond the toString methods of the first
 * four, which are used for logging. The video holders nest inside each other: VIDEOINFOHEADER and
 * VIDEOINFOHEADER2 each embed two RECTs and a BITMAPINFOHEADER, and MPEG1VIDEOINFO and
 * MPEG2VIDEOINFO each wrap one of those headers.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import java.util.Arrays;

public interface ProtocolTypes {

	/**
	 * Unlike the other holders, the fields here are public, so code outside this package can read
	 * and write them directly.
	 */
	final class BITMAPINFOHEADER {
        public int biSize;
        public int biWidth;
        public int biHeight;
        public short biPlanes;
        public short biBitCount;
        public int biCompression;
        public int biSizeImage;
        public int biXPelsPerMeter;
        public int biYPelsPerMeter;
        public int biClrUsed;
        public int biClrImportant;

        @Override
        public String toString() {
            // Every field is printed in declaration order, which gives a one-line log form.
            return "BITMAPINFOHEADER{" +
                    "biSize=" + biSize +
                    ", biWidth=" + biWidth +
                    ", biHeight=" + biHeight +
                    ", biPlanes=" + biPlanes +
                    ", biBitCount=" + biBitCount +
                    ", biCompression=" + biCompression +
                    ", biSizeImage=" + biSizeImage +
                    ", biXPelsPerMeter=" + biXPelsPerMeter +
                    ", biYPelsPerMeter=" + biYPelsPerMeter +
                    ", biClrUsed=" + biClrUsed +
                    ", biClrImportant=" + biClrImportant +
                    '}';
        }
    }

	static final class CTXMM_MEDIA_PROPERTY_TYPE {
		/**
		 * The three 16-byte arrays are allocated up front and are never null by default.
		 * StreamContext passes MinorMediaType both to MimeTypeMap and, together with
		 * MediaFormatType, to MediaFormatMap.
		 */
		byte[] MajorMediaType = new byte[16];
		byte[] MinorMediaType = new byte[16];
		byte[] MediaFormatType = new byte[16];
		/**
		 * The count fields are long rather than int, so they can carry unsigned 32-bit wire values
		 * without going negative.
		 */
		long MediaFormatByteCount;
		boolean FixedSizeSamples;
		boolean TemporalCompression;
		long SampleByteCount;
        @Override
        public String toString() {
            return "CTXMM_MEDIA_PROPERTY_TYPE{" +
                    "MajorMediaType=" + Arrays.toString(MajorMediaType) +
                    ", MinorMediaType=" + Arrays.toString(MinorMediaType) +
                    ", MediaFormatType=" + Arrays.toString(MediaFormatType) +
                    ", MediaFormatByteCount=" + MediaFormatByteCount +
                    ", FixedSizeSamples=" + FixedSizeSamples +
                    ", TemporalCompression=" + TemporalCompression +
                    ", SampleByteCount=" + SampleByteCount +
                    '}';
        }
    }

	static final class CTXMM_MEDIA_PROPERTY_DEVICE {
		/**
		 * Per the inline comments, these two ints are offsets and not string contents. Each pairs
		 * with the byte count declared below it.
		 */
		int deviceName;//offset
		int friendlyName;//offset
		long deviceNameByteCount;
		long friendlyNameByteCount;
        @Override
        public String toString() {
            return "CTXMM_MEDIA_PROPERTY_DEVICE{" +
                    "oDeviceName=" + deviceName +
                    ", oFriendlyName=" + friendlyName +
                    ", DeviceNameByteCount=" + deviceNameByteCount +
                    ", FriendlyNameByteCount=" + friendlyNameByteCount +
                    '}';
        }
    }

	static final class CTXMM_MEDIA_PROPERTY_ALLOCATOR {
		long BufferCount;
		long BufferByteCount;
		long AlignmentByteCount;
		long PrefixByteCount;
        @Override
        public String toString() {
            return "CTXMM_MEDIA_PROPERTY_ALLOCATOR{" +
                    "BufferCount=" + BufferCount +
                    ", BufferByteCount=" + BufferByteCount +
                    ", AlignmentByteCount=" + AlignmentByteCount +
                    ", PrefixByteCount=" + PrefixByteCount +
                    '}';
        }
    }

	static final class CTXMM_MEDIA_SAMPLE {
		/**
		 * Every numeric field starts at zero and data starts as null, so an unfilled sample is
		 * recognisable.
		 */
		long	timestamp = 0;
		long	duration = 0;
		long	sequenceNumber = 0;
		long	flags = 0;
		byte[] data = null;
	}

	static final class RECT {
		int left;
		int top;
		int right;
		int bottom;
	};

	static final class VIDEOINFOHEADER {
		/**
		 * The nested RECTs and bitmap header are created eagerly, so a decoder can assign their
		 * fields without null checks.
		 */
		RECT sourceRect = new RECT();
		RECT targetRect = new RECT();
		BITMAPINFOHEADER bitmapInfoHeader = new BITMAPINFOHEADER();
	};

	static final class WAVEFORMAT {
	};

	static final class WAVEFORMATEX {
		short blockAlign;
		short bitsPerSample;
		Object extraData;
        int sampleRate;
        int bytesPerSecond;
        short channelCount;
	}

	static final class WAVEFORMATEXTENSIBLE {
		/**
		 * The extension block is a fixed 16 bytes, allocated at construction.
		 */
		byte[] extensionData = new byte[16];
	}

	static final class AudioSpecificConfig {
        int audioObjectType;
        int sampleRateIndex;
        /**
         * specificConfig stays null until filled, unlike the preallocated arrays in the other
         * holders.
         */
        byte[] specificConfig;
	}

	static final class HEAACWAVEINFO {
		short payloadType;
		short profileLevelIndication;
	}

	static final class MPEG1VIDEOINFO {
		VIDEOINFOHEADER header = new VIDEOINFOHEADER();
	}

    static final class VIDEOINFOHEADER2 {
        /**
         * This has the same shape as VIDEOINFOHEADER but is a distinct type, so MPEG2VIDEOINFO and
         * MPEG1VIDEOINFO cannot be confused.
         */
        RECT sourceRect = new RECT();
        RECT targetRect = new RECT();
        BITMAPINFOHEADER bitmapInfoHeader = new BITMAPINFOHEADER();
    }

    static final class MPEG2VIDEOINFO {
        VIDEOINFOHEADER2 header = new VIDEOINFOHEADER2();
    }
}
