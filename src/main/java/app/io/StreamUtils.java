/*
 * Reads a whole InputStream into one byte array. toByteArray fills a queue with chunks that grow
 * in size and keeps a running byte count. concatChunks then joins that many bytes in queue order,
 * and the last chunk may be only partly filled. Reading stops at end of stream or at a cap of
 * 2147483639 bytes.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import com.google.common.primitives.Ints;

public abstract class StreamUtils 
{
    /**
     * Removes chunks from the deque while copying total_bytes_read bytes, so the chunks must hold
     * at least that many. Example: chunks of 128 and 512 bytes with a total of 300 copy all 128
     * bytes, then 172 bytes from the second chunk.
     */
    public static byte[] concatChunks(ArrayDeque<byte[]> chunk_deque, int total_bytes_read)
    {
        if (chunk_deque.isEmpty()) 
        {
            return new byte[0];
        }
        byte[] chunk = chunk_deque.remove();
        // A first chunk that is exactly full is returned as is, without a copy.
        if (chunk.length == total_bytes_read) 
        {
            return chunk;
        }
        
        int remaining_bytes = total_bytes_read - chunk.length;
        byte[] result = Arrays.copyOf(chunk, total_bytes_read);
        int index_to_copy_to = chunk.length;
        
        while (remaining_bytes > 0)
        {
            chunk = chunk_deque.remove();
            int bytes_to_copy = Math.min(remaining_bytes, chunk.length);
            System.arraycopy(chunk, 0, result, index_to_copy_to, bytes_to_copy);
            index_to_copy_to += bytes_to_copy;
            remaining_bytes -= bytes_to_copy;
        }
        
        return result;
    }


    public static byte[] toByteArray(InputStream input_stream) throws IOException {
        // Throws NullPointerException on a null stream before anything is allocated.
        input_stream.getClass();
        ArrayDeque<byte[]> chunk_deque = new ArrayDeque<>(20);
        // Starts with small chunks and grows them as more data arrives.
        int chunkSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2));
        int byte_counter;
        for (int total_bytes_read = 0; total_bytes_read < 2147483639; )
        {
            int bytes_to_read = Math.min(chunkSize, 2147483639 - total_bytes_read);
            byte[] new_chunk = new byte[bytes_to_read];
            chunk_deque.add(new_chunk);
            
            for (int additional_bytes_read = 0; additional_bytes_read < bytes_to_read; additional_bytes_read += byte_counter)
            {
                byte_counter = input_stream.read(new_chunk, additional_bytes_read, bytes_to_read - additional_bytes_read);
                if (byte_counter == -1) 
                {
                    return concatChunks(chunk_deque, total_bytes_read);
                }
                total_bytes_read += byte_counter;
            }
            // Chunk sizes go 128 (highestOneBit(0) is 0, so the max picks 128), then 512, 2048 and
            // 8192, then keep doubling. saturatedCast stops the product from overflowing int.
            chunkSize = Ints.saturatedCast((long) chunkSize * (chunkSize < 4096 ? 4 : 2));
        }

        // At the cap, one extra read separates a stream that ends exactly there, which is returned
        // whole, from a longer one, which throws.
        if (input_stream.read() == -1) {
            return concatChunks(chunk_deque, 2147483639);
        }
        throw new OutOfMemoryError("input is too large to fit in a byte array");
    }
    
}
