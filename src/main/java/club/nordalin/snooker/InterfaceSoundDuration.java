/*
 * Reads a WAV stream's chunk headers and returns its play time in whole milliseconds, rounded up.
 * The time comes from the data chunk's size and the byte rate in the format chunk. Only
 * uncompressed PCM is accepted, the format chunk must come before the data chunk, and clips over
 * ten seconds are refused; every failure is an IOException.
 */
package club.nordalin.snooker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Lightweight PCM WAV duration parser used for UI sounds. */
final class InterfaceSoundDuration {
    static long read(InputStream input) throws IOException {
        DataInputStream in=new DataInputStream(input);
        if(in.readInt()!=0x52494646) throw new IOException("Missing RIFF");
        littleInt(in);
        if(in.readInt()!=0x57415645) throw new IOException("Missing WAVE");
        long bytesPerSecond=0;
        // Examines no more than 32 chunks before giving up.
        for(int i=0;i<32;i++) {
            // Chunk ids are compared in stream byte order through readInt, while sizes are read
            // little-endian.
            int id=in.readInt(); long size=littleInt(in);
            if(id==0x666d7420) {
                if(size<16||size>4096) throw new IOException("Invalid PCM metadata");
                int formatCode=littleShort(in); littleShort(in); littleInt(in); bytesPerSecond=littleInt(in); littleShort(in); littleShort(in);
                if(formatCode!=1||bytesPerSecond<=0) throw new IOException("Unsupported PCM format");
                // An odd-sized chunk is followed by one pad byte, which is skipped as well.
                skip(in,size-16+(size&1));
            } else if(id==0x64617461) {
                if(bytesPerSecond<=0||size<=0) throw new IOException("Missing PCM data");
                // Ceiling division: 44,101 bytes at 88,200 bytes per second gives 501 ms, not 500.
                long duration=(size*1000+bytesPerSecond-1)/bytesPerSecond;
                if(duration>10000) throw new IOException("UI sample exceeds ten seconds");
                return duration;
            } else {
                if(size>1048576) throw new IOException("Oversized WAV metadata");
                skip(in,size+(size&1));
            }
        }
        throw new IOException("Missing WAV data");
    }

    private static int littleShort(DataInputStream in) throws IOException {
        int low=in.readUnsignedByte(); return low|(in.readUnsignedByte()<<8);
    }

    private static long littleInt(DataInputStream in) throws IOException {
        long low=littleShort(in); return low|((long)littleShort(in)<<16);
    }

    private static void skip(DataInputStream in,long size) throws IOException {
        // skip may return zero before the end of the stream; reading one byte then either makes
        // progress or throws EOFException.
        while(size>0) { long skipped=in.skip(size); if(skipped==0) { in.readByte(); skipped=1; } size-=skipped; }
    }
}
