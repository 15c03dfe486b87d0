/*
 * Reassembles a file sent as numbered 1024-byte sequences. The constructor reads a header and
 * sizes the buffers, then each onPiece call copies one sequence into place and tracks groups of
 * eight sequences as pieces. Once every byte has arrived, the whole buffer is written to saveDir.
 * Progress and completion are read from the running byte count.
 */
package com.cyvefen.m.data;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.cyvefen.utils.AppLogger;

public class FileReceiver {
    private byte[] data;
    /**
     * One flag per group of eight sequences, set to 1 when all of that group's sequences are in.
     */
    private List<Integer> pieceDone;
    /**
     * One flag per 1024-byte sequence, 0 until that sequence is copied, so a repeated sequence
     * counts only once.
     */
    private List<Integer> seqReceived;
    private String saveDir;
    private String fileName;
    private short id;
    private int type;
    private int size;
    private int received;
    private int completedPieces;
    private int maxPiece;

    /**
     * Reads the header from the buffer's current position in this order: 1-byte type, 4-byte size,
     * 2-byte id.
     */
    public FileReceiver(ByteBuffer buffer, String saveDir) {
        type = buffer.get();
        size = buffer.getInt();
        id = buffer.getShort();

        received = 0;
        completedPieces = 0;
        maxPiece = 0;

        // Example: size 2500 gives ceil(2.44) = 3 sequences, and size 20000 gives 20.
        int count = (int)Math.ceil(size / 1024.0);
        seqReceived = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            seqReceived.add(0);

        // Groups sequences by eight: 20 sequences give ceil(2.5) = 3 pieces.
        count = count % 8 == 0 ? count / 8 + 1 : (int)Math.ceil(count / 8.0);
        pieceDone = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            pieceDone.add(0);

        data = new byte[size];
        this.saveDir = saveDir;
        fileName = AppLogger.fileNameTimestamp() + ".jpg";

        AppLogger.logInfo("FileTransfer => type:%d, id:%d, size:%d", type, id, size);
    }

    // return piece num is being successfully received
    public int onPiece (ByteBuffer buffer) {
        // The fields are read from the buffer's position, but the payload is copied from absolute
        // index 21 of the backing array.
        buffer.getShort(); // skip id
        int pieceNum = buffer.getInt();
        int seqNum = buffer.getInt();
        short pieceSize = buffer.getShort();

        // Rejects indexes outside either list and sizes that would run past the file or past the
        // packet; with size 2500 and seqNum 2, at most 452 bytes fit.
        if (seqNum < 0 || seqNum >= seqReceived.size() || pieceNum < 0 || pieceNum >= pieceDone.size()
                || pieceSize < 0 || pieceSize > size - seqNum * 1024
                || pieceSize > buffer.array().length - 21) {
            AppLogger.logError("invalid piece, pieceNum:%d/%d, seqNum:%d/%d, pieceSize:%d", pieceNum, pieceDone.size(), seqNum, seqReceived.size(), pieceSize);
            return -1;
        }

        if (pieceNum > maxPiece)
            maxPiece = pieceNum;

        int result = -1;
        // A sequence that was already received is ignored and the call returns -1, so duplicates
        // never add to received.
        if (seqReceived.get(seqNum) == 0) {
	        // payload starts at byte 21 of the packet
	        System.arraycopy(buffer.array(), 21, data, seqNum * 1024, pieceSize);
	        received += pieceSize;
	        seqReceived.set(seqNum, 1);

	        // The last piece holds only the leftover sequences: with 20 sequences, piece 2 checks
	        // sequences 16 to 19.
	        int maxSubPieces = pieceNum == pieceDone.size() - 1 ? seqReceived.size() % 8 : 8;
	        int done = 0;
	        for (int i = 0; i < maxSubPieces; i++) {
		        int n = pieceNum * 8 + i;
		        if (n >= seqReceived.size())
		            AppLogger.logError("ERROR, pieceNum:%d/%d, seqNum:%d/%d, maxSubPieces:%d", pieceNum, pieceDone.size(), seqNum, seqReceived.size(), maxSubPieces);
		        else
			        done += seqReceived.get(n).intValue();
	        }
	        // Only the call that fills the last missing sequence of a piece returns its number.
	        if (done == maxSubPieces) {
		        completedPieces++;
		        pieceDone.set(pieceNum, 1);
		        result = pieceNum;
	        }

	        // Completion is judged by byte count; the file is opened with append off, and a write
	        // failure is only printed.
	        if (received == size) {
		        AppLogger.logInfo("all content transfer is completed : max pieces:%d", maxPiece);

		        try {
		            FileOutputStream fs = new FileOutputStream(getPath(), false);
		            fs.write(data);
		            fs.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
	        }
        }
        return result;
    }

    public short getId() { return id; }
    public int getSize() { return size; }

    /**
     * Integer percentage, truncated: 1500 of 2500 bytes gives 60.
     */
    public int getProgress() { return received * 100 / size; }
    public boolean isComplete() { return received == size; }

    public String getPath() { return saveDir + "/" + fileName; }
}
