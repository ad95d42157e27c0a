/*
 * Reads every card file listed in CardCommands over a CardSession and caches each complete file by
 * its index. For each file it sends the select command from FILE_IDS. It then fills a buffer of
 * FILE_LENGTHS[i] bytes using read commands of at most 80 bytes each, writing the offset and chunk
 * length into the shared COMMAND_BUFFER and passing it through CardCommands.wrap before sending.
 * Each reply starts with two bytes that are skipped. The whole read runs while holding the
 * session's monitor, and notify is called on it only after every file has been read.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;

/**
 * 读身份证异步任务的实现
 */
final class ReadFilesTask implements Callable {

    private CardSession reader;

    ReadFilesTask(CardSession reader) {
        this.reader = reader;
    }

    public final Boolean readFiles() {
        // Holding the session's monitor is what makes the final notify legal; without it, notify
        // throws IllegalMonitorStateException.
        synchronized (this.reader) {
            int numFiles = CardCommands.FILE_LENGTHS.length;
            // The static command buffer is edited in place, so bytes 2 to 4 carry the current
            // offset and length into each read.
            byte[] commandBuffer = CardCommands.COMMAND_BUFFER;

            for (int i = 0; i < numFiles; ++i) {
                DeviceLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.toHexString(CardCommands.FILE_IDS[i]));
                // The select reply is only logged; it is not checked before the reads begin.
                byte[] fileSelect = reader.transceive(CardCommands.wrap(CardCommands.FILE_IDS[i]));
                DeviceLog.log("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.toHexString(fileSelect));
                DeviceLog.log("SENTER.DEVICE_LOG", "返回:" + ByteUtils.toHexString(fileSelect));
                int fileLength = CardCommands.FILE_LENGTHS[i];

                byte[] fileReceivedCumulation = new byte[fileLength];
                DeviceLog.log("SENTER.DEVICE_LOG", "文件长度:" + fileLength);

                int start = 0;
                // rej counts failed reads across the whole file, since it is reset only when the
                // next file starts. After three retries, the fourth failure aborts.
                int rej = 0;

                for (int j = 0; j < fileLength; ) {
                    DeviceLog.log("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", start));

                    byte[] offsetBytes = ByteUtils.toOffsetBytes(j);
                    commandBuffer[2] = offsetBytes[1];
                    commandBuffer[3] = offsetBytes[0];

                    // prj keeps the chunk's offset so that a failed read can rewind j to it.
                    int prj = j;

                    int j_len;

                    // Chunks are 80 bytes, with a shorter last one. A 256-byte file reads at
                    // offsets 0, 80, 160 and 240, and the last read has length 16.
                    if ((j + 80) > fileLength) {
                        j_len = fileLength - j;
                        commandBuffer[4] = (byte) (fileLength - j);
                        j = fileLength;
                    } else {
                        j_len = 80;
                        commandBuffer[4] = 80;
                        j += 80;
                    }

                    DeviceLog.log("SENTER.DEVICE_LOG", "请求:" + ByteUtils.toHexString(commandBuffer));

                    byte[] reply = reader.transceive(CardCommands.wrap(commandBuffer));
                    DeviceLog.log("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHexString(reply));
                    // A usable reply holds the two leading bytes plus j_len data bytes.
                    if (reply == null || reply.length < j_len + 2) {//请求失败的流程
                        if (rej > 2) {
                            DeviceLog.log("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));

                            // The session is aborted and false is returned without calling notify.
                            reader.abort();
                            return false;
                        } else {
                            DeviceLog.log("SENTER.NFC_CARD_LOG", "重试读身份证" + String.format("%d", rej));
                            rej++;
                            //重试同一段数据
                            j = prj;
                            continue;
                        }
                    } else {
                        DeviceLog.log("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                        //跳过返回数据前两个字节
                        System.arraycopy(reply, 2, fileReceivedCumulation, start, j_len);
                        DeviceLog.log("SENTER.DEVICE_LOG", "请求返回3:" + ByteUtils.toHexString(Arrays.copyOfRange(fileReceivedCumulation, start, start + j_len)));

                        start = (start + 80) > fileLength ? fileLength : (start + 80);

                        DeviceLog.log("SENTER.NFC_CARD_LOG", String.format("j=%d", j));
                        if (j == fileLength) {
                            // A file is cached only after its last chunk arrives, keyed by its
                            // index i.
                            CardSession.cache.put(i, fileReceivedCumulation);
                            DeviceLog.log("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.toHexString(fileReceivedCumulation) + String.format("%d", fileReceivedCumulation.length));
                        }
                    }
                }
            }

            this.reader.notify();
            return true;
        }
    }

    @Override
    public final Object call() {
        // The Boolean result comes back as Object because Callable is used as a raw type.
        return this.readFiles();
    }
}
