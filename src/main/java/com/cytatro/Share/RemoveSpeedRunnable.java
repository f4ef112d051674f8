/*
 * Copies one slice of a record file into another, keeping the first 10 of every 16 bytes of each
 * rhythm point, so that several pieces can split one file and run in parallel. Each piece is set
 * up through the chained setters and then run on a thread. The completion count and first error
 * are static and guarded by one lock, so the last piece to finish closes both files and reports
 * once to the emitter. Because that state is shared, only one batch can be in progress at a time.
 */
package com.cytatro.Share;

import android.util.Log;

import com.cytatro.Share.Utils.FileUtils;

import io.reactivex.Emitter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class RemoveSpeedRunnable implements Runnable{
    static String TAG = RemoveSpeedRunnable.class.getSimpleName();

    public int oriStart;   //开始处理的位置
    public int destStart;
    public int rhythmNum;   //处理的节律点数
    public RandomAccessFile rafOri;
    public RandomAccessFile rafDest;
    public int  totalPieceNum;  //处理片数
    /**
     * Shared by every instance and changed only while holding object.
     */
    public static int  completePieceNum;
    public static Object object = new Object();
    private static IOException pieceError;
    public Emitter emitter;

    public RemoveSpeedRunnable setEmitter(Emitter emitter) {
        this.emitter = emitter;
        return this;
    }

    public RemoveSpeedRunnable setOriStart(int oriStart) {
        this.oriStart = oriStart;
        return this;
    }

    public RemoveSpeedRunnable setDestStart(int destStart) {
        this.destStart = destStart;
        return this;
    }

    public RemoveSpeedRunnable setRhythmNum(int rhythmNum) {
        this.rhythmNum = rhythmNum;
        return this;
    }

    public RemoveSpeedRunnable setRafOri(RandomAccessFile rafOri) {
        this.rafOri = rafOri;
        return this;
    }

    public RemoveSpeedRunnable setRafDest(RandomAccessFile rafDest) {
        this.rafDest = rafDest;
        return this;
    }

    public RemoveSpeedRunnable setTotalPieceNum(int totalPieceNum) {
        this.totalPieceNum = totalPieceNum;
        return this;
    }

    @Override
    public void run(){
        try {
            FileChannel oriCh = rafOri.getChannel();
            // Maps rhythmNum*16 bytes starting at oriStart. For example, with rhythmNum = 100, the
            // piece reads 1600 bytes and writes 1000 bytes at destStart. The int product overflows
            // once rhythmNum passes about 134 million.
            MappedByteBuffer inbuffer = oriCh.map(FileChannel.MapMode.READ_ONLY,oriStart,rhythmNum * 8 * 2);
            FileChannel fileChannelOut = rafDest.getChannel();
            // A READ_WRITE mapping that reaches past the end of the destination file makes the
            // file grow to cover it.
            MappedByteBuffer outbuffer = fileChannelOut.map(FileChannel.MapMode.READ_WRITE,destStart,rhythmNum * 5 * 2);
            //每个节律点取前10个字节写入目标
            for(int i = 0; i < rhythmNum ; i++){
                for(int j = 0; j < 10 ; j++){
                    // Absolute get and put leave the buffer positions unchanged. Point i reads
                    // bytes 16i to 16i+9 and writes bytes 10i to 10i+9, so for i = 2 it reads 32
                    // to 41 and writes 20 to 29.
                    outbuffer.put(i * 5 * 2 + j, inbuffer.get(i * 8 * 2 +j));
                }
            }
        } catch (IOException e) {
            // A failed piece is still counted, so the batch can finish and report the error.
            pieceDone(e);
            return;
        }
        pieceDone(null);
    }

    /**
     * Counts a finished or failed piece. The piece that brings the count to totalPieceNum closes
     * both files, signals emitter once, with the first piece's error if one failed, and resets
     * the counter for the next batch. All pieces must share the same two files.
     */
    private void pieceDone(IOException error) {
        synchronized (object) {
            completePieceNum++;
            if (pieceError == null) {
                pieceError = error;
            }
            Log.i(TAG,"completeNum is " + completePieceNum + "; Thread is " + Thread.currentThread().getId());
            // totalPieceNum is read from whichever piece finishes last, so every piece must be
            // given the same total.
            if (completePieceNum >= totalPieceNum) {
                FileUtils.closeQuietly(rafOri);
                FileUtils.closeQuietly(rafDest);
                if (pieceError != null) {
                    emitter.onError(pieceError);
                } else {
                    emitter.onNext("");
                }
                pieceError = null;
                completePieceNum = 0;
            }
        }
    }
}
