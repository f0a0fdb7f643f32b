/*
 * Buffers everything a servlet writes in memory as two linked chains of fixed-size byte blocks, a
 * header part and a body part, and sends both (header first) to the wrapped response only when
 * commitResponse runs. Compression is chosen by initialize from a request parameter and the
 * client's Accept-Encoding. When compression is on, the buffered bytes are gzipped either into a
 * second in-memory cache, so a Content-Length can be sent, or straight onto the wire without one.
 * getWriter or getOutputStream allocates the blocks, and switchToHeader and switchToBody redirect
 * where later writes land. Once disableXspCache is called, output bypasses the blocks and goes
 * straight to the wrapped response, gzip-wrapped if compression is kept. Header and status setters
 * are forwarded immediately but are dropped after commit while buffering.
 */
package com.ibm.xsp.webapp;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.ByteStreamCache;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.core.ResourceHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.faces.context.ResponseWriter;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Response wrapper that buffers the generated content in memory blocks
 * and sends it to the delegated response when it is committed.
 */
public class XspHttpServletResponse implements HttpServletResponse {
	
	/**
	 * One chunk of a chain; bytes occupy data[0..count) and the array never grows, so a full block
	 * is followed by a new one rather than resized.
	 */
	private static final class Block {
		private Block next;	                // next block
		private int count;         			// count of bytes used
		private byte[] data;	             // data containing bytes
		
		Block(int size) {
			this.data = new byte[size];
		}
	}

	/**
	 * Writes only ever go into lastBlock, and a new block is added only when the last is full, so
	 * every block before the last holds exactly blockSize bytes.
	 */
	private static final class BlockList {
		private int blockSize;				// size of block in bytes.
		private int nBlock;        			// number of blocks.
		private Block firstBlock;	          // first block.
		private Block lastBlock;	           // last block.
		
		BlockList(int blockSize) {
			this.blockSize  = blockSize;
			this.nBlock     = 1;
			this.firstBlock = this.lastBlock = new Block(blockSize);
		}
		public long getLength() {
		    // Relies on all earlier blocks being full: with blockSize 4096, three blocks and 100
		    // bytes in the last, the length is 2*4096+100 = 8292.
		    return (nBlock-1) * blockSize + lastBlock.count;
		}
		/**
		 * Appends an empty block and makes it the write target; callers invoke this only when
		 * lastBlock is full, which keeps getLength correct.
		 */
		public void addNewBlock() {
		    Block b = new Block(blockSize);
		    lastBlock.next = b;
		    lastBlock      = b;
		    nBlock++;
	    }
		public void clear() {
		    nBlock = 1;
		    firstBlock.count = 0;
		    lastBlock = firstBlock;
		}
	}
	/**
	 * Each write looks up currentBlockList at the time of the call, so switchToHeader and
	 * switchToBody redirect an already obtained stream mid-output.
	 */
	private class InternalOutputStream extends ServletOutputStream {
		public void write(int b) throws IOException {
		    // Blocks are added lazily, only when a byte actually needs room, so a full last block
		    // is a valid resting state.
		    if(currentBlockList.lastBlock.count==currentBlockList.blockSize) {
			    currentBlockList.addNewBlock();
		    }
		    currentBlockList.lastBlock.data[currentBlockList.lastBlock.count++] = (byte)b;
        }
        
		public void write(byte[] b, int off, int len) throws IOException {
		    // Copies the largest piece that fits in the last block; for example, with blockSize
		    // 4096, 4000 bytes used and len 300, 96 bytes go in, then a new block takes the
		    // remaining 204.
		    for( ; len>0; ) {
                int sz = Math.min(len,currentBlockList.blockSize-currentBlockList.lastBlock.count); 
                // A size of zero means the last block is already full.
                if(sz==0) {
        		    currentBlockList.addNewBlock();
                    sz = Math.min(len,currentBlockList.blockSize);
                }
                System.arraycopy(b,off,currentBlockList.lastBlock.data,currentBlockList.lastBlock.count,sz);
                currentBlockList.lastBlock.count += sz;
                len -= sz;
                off += sz;
            }
        }
		
		/**
		 * Nothing to push anywhere, since the bytes stay in the blocks until commitResponse copies
		 * them out.
		 */
		public void flush() throws IOException {
        }
		public void close() throws IOException {
        }
	}
	/**
	 * Used only when caching is disabled: compresses straight into the wrapped response's stream,
	 * and commitResponse reaches the gz field directly to finish it.
	 */
	private class InternalGZIPOutputStream extends ServletOutputStream {
	    ServletOutputStream delegate;
	    GZIPOutputStream gz;
	    
	    InternalGZIPOutputStream(ServletOutputStream delegate) throws IOException {
            this.delegate = delegate;
            this.gz       = new GZIPOutputStream(delegate); 
	    }
		public void write(int b) throws IOException {
    		gz.write(b);
        }
		public void write(byte[] b, int off, int len) throws IOException {
    		gz.write(b, off, len);
        }
		/**
		 * Flush and close do nothing, so closing a writer built on this stream cannot end the gzip
		 * data early; the trailer is written only by commitResponse calling finish.
		 */
		public void flush() throws IOException {
        }
		public void close() throws IOException {
        }
	}

    // PrintWriter writing straight to the underlying writer.
	private static final class FastPrintWriter extends PrintWriter {
        FastPrintWriter(Writer out) {
            super(out);
        }
        /**
         * Errors are recorded with setError instead of thrown, as PrintWriter requires, so callers
         * must use checkError to see them.
         */
        public void flush() {
            try {
                out.flush();
            }catch(IOException ex) {
                setError(); 
            }
        }
        /**
         * Setting out to null makes a second close do nothing.
         */
        public void close() {
            try {
                if(out!=null) {
                    out.close();
                    out = null;
                }
            }catch(IOException ex) {
                setError(); 
            }
        }
        public void write(int c) {
            try {
                out.write(c);
            }catch(IOException ex) {
                setError(); 
            }
        }
        public void write(char[] buf, int off, int len) {
            try {
                out.write(buf,off,len);
            }catch(IOException ex) {
                setError(); 
            }
        }
        public void write(String s) {
            try {
                out.write(s);
            }catch(IOException ex) {
                setError(); 
            }
        }
        public void write(String s, int off, int len) {
            try {
                out.write(s,off,len);
            }catch(IOException ex) {
                setError(); 
            }
        }
	}
	
    /**
     * Encodes chars to UTF-8 directly into the current block list without a charset encoder;
     * pendingHigh holds a high surrogate across calls, with 0 meaning none is held, so a pair
     * split between two write calls is still combined.
     */
    private final class WriterUTF8 extends Writer {
        private final int tempBufferSize = 1024;
        private char[] tempBuffer;
        private char pendingHigh;
        
        public void flush() {
        }
        public void close() {
        }
	    /**
	     * Each char is encoded on its own, except that a surrogate pair is combined into one
	     * four-byte sequence. For example, 0xE9 gives C3 A9, and 0x20AC gives E2 82 AC.
	     */
	    public void write(int c) throws IOException {
            // A held high surrogate is resolved first: with a following low surrogate it becomes
            // one four-byte sequence, otherwise it is emitted alone in three-byte form and c is
            // then handled normally.
            if(pendingHigh!=0) {
                char h = pendingHigh;
                pendingHigh = 0;
                if(Character.isLowSurrogate((char)c)) {
                    int cp = Character.toCodePoint(h,(char)c);
                    // For U+1F600, sent as D83D then DE00, cp is 0x1F600 and the bytes are F0 9F
                    // 98 80.
                    writeByte((byte)(0xF0 | (cp >> 18)));
                    writeByte((byte)(0x80 | ((cp >> 12) & 0x3F)));
                    writeByte((byte)(0x80 | ((cp >> 6) & 0x3F)));
                    writeByte((byte)(0x80 | (cp & 0x3F)));
                    return;
                }
                writeThreeBytes(h);
            }
            // ASCII goes in as one byte with the block check inlined, skipping the writeByte call.
            if(c <= 0x7F) {
                // 1 byte
                if(currentBlockList.lastBlock.count==currentBlockList.blockSize) {
                    currentBlockList.addNewBlock();
                }
                currentBlockList.lastBlock.data[currentBlockList.lastBlock.count++] = (byte)c;
            }else 
            if(c > 0x7FF) {
                // A high surrogate writes nothing yet; its bytes depend on the next char. A lone
                // low surrogate is not held and falls through to the three-byte form.
                if(Character.isHighSurrogate((char)c)) {
                    pendingHigh = (char)c;
                    return;
                }
			    // 3 bytes
			    writeThreeBytes(c);
            }else {
			    // 2 bytes
			    writeByte((byte)(0xC0 | ((c & 0x07C0) >>  6)));
			    writeByte((byte)(0x80 | ((c & 0x003F) >>  0)));
            }
        }
	    /**
	     * Splits a 16-bit char into 4, 6 and 6 bits; it also serves unpaired surrogates, whose
	     * value is encoded as is.
	     */
	    private void writeThreeBytes(int c) {
		    writeByte((byte)(0xE0 | ((c & 0xF000) >> 12)));
		    writeByte((byte)(0x80 | ((c & 0x0FC0) >>  6)));
		    writeByte((byte)(0x80 | ((c & 0x003F) >>  0)));
	    }
	    /**
	     * b caches the last block for runs of ASCII and is reloaded after each write(int) call,
	     * because writeByte there may have appended blocks.
	     */
	    public void write(char[] cbuf, int off, int len) throws IOException {
            Block b = currentBlockList.lastBlock;
            for(int i=0; i<len; i++) {
                char c = cbuf[i+off];
                // The slow path is also taken while a high surrogate is pending, so it is paired
                // or flushed before any following ASCII byte lands.
                if(c>0x7F || pendingHigh!=0) {
                    write(cbuf[i+off]);
                    // the multi-byte write may have added a block
                    b = currentBlockList.lastBlock;
                }else {
                    // 1 byte
                    if(b.count==currentBlockList.blockSize) {
                        currentBlockList.addNewBlock();
                        b = currentBlockList.lastBlock;
                    }
                    b.data[b.count++] = (byte)c;
                }
            }
        }
	    public void write(String str) throws IOException {
            write(str,0,str.length());
        }
	    public void write(String str, int off, int len) throws IOException {
	        // Strings of up to 1024 chars are copied into a reused buffer and handled with the
	        // same ASCII fast path as the char array method.
	        if(len<=tempBufferSize) {
	            if(tempBuffer==null) {
	                tempBuffer = new char[tempBufferSize];
	            }
                Block b = currentBlockList.lastBlock;
                str.getChars(off,off+len,tempBuffer,0);
		        for(int i=0; i<len; i++) {
		            char c = tempBuffer[i];
		            if(c>0x7F || pendingHigh!=0) {
		                write(c);
		                // the multi-byte write may have added a block
		                b = currentBlockList.lastBlock;
		            }else {
	                    if(b.count==currentBlockList.blockSize) {
	                        currentBlockList.addNewBlock();
	                        b = currentBlockList.lastBlock;
	                    }
	                    b.data[b.count++] = (byte)c;
		            }
		        }
	            
	        }else {
    		    // Longer strings get a fresh array and send every char through write(int), giving
    		    // the same bytes by a slower route.
    		    char[] cbuf = new char[len];
    		    str.getChars(off,off+len,cbuf,0);
    		    for(int i=0; i<len; i++) {
    		        write(cbuf[i]);
    		    }
		    }
	    }
	    /**
	     * Grows the chain when needed and appends one byte; used for every byte of a multi-byte
	     * sequence.
	     */
	    private void writeByte(byte b) {
            if(currentBlockList.lastBlock.count==currentBlockList.blockSize) {
                currentBlockList.addNewBlock();
            }
            currentBlockList.lastBlock.data[currentBlockList.lastBlock.count++] = b;
	    }
	}
	
	/**
	 * In buffered mode beforeCommit runs before any content is sent and afterCommit after it is
	 * written; in the cache-disabled path commitResponse returns before the afterCommit pass.
	 */
	public interface CommitListener {
	    void beforeCommit();
	    void afterCommit();
	}
	
	/**
	 * GZIP compresses into memory first so the compressed length can be sent; GZIP_NOLENGTH
	 * streams compressed bytes with no Content-Length.
	 */
	private static final int COMPRESSION_NONE           = 0;
	private static final int COMPRESSION_GZIP           = 1;
	private static final int COMPRESSION_GZIP_NOLENGTH  = 2;
	
	private HttpServletResponse delegate;               // internal delegated response.
	private PrintWriter         printWriter;            // print writer if used.
	private ServletOutputStream outputStream;           // servlet output stream if used.
	/**
	 * Kept so commitResponse can finish the gzip stream opened in cache-disabled mode.
	 */
	private InternalGZIPOutputStream straightGZIPOutputStream;
	private BlockList       headerBlocks;               // blocks used for the header part of the page.
	private BlockList       bodyBlocks;                 // blocks used for the body part of the page.
	/**
	 * Target of InternalOutputStream and WriterUTF8 writes; points at headerBlocks or bodyBlocks,
	 * and is null before the first writer or stream is obtained.
	 */
	private BlockList       currentBlockList;           // current block used.
	/**
	 * Once true, commitResponse does not force status 200.
	 */
	private boolean         statusSet;                  // whether the status has been set
	private boolean         disableCache;               // set if the cache is disabled
	/**
	 * Set by initialize to one of the COMPRESSION_ constants; stays NONE unless the client accepts
	 * gzip.
	 */
	private int             compressMode;               // set if the data is compressed
	private boolean         committed;                  // set if the response has been committed
	private List<CommitListener> commitListeners;            // set if we have listeners
	
	/**
	 * Starts in buffered mode with no compression; initialize must run to choose compression and
	 * register this response with the context.
	 */
	public XspHttpServletResponse(HttpServletResponse delegate) throws IOException {
		this.delegate = delegate;
	}
	public boolean isDisableXspCache() {
		return disableCache;
	}
	public void disableXspCache() {
		disableXspCache(true);
	}
	/**
	 * Once set, the flag is never cleared, and calling again does nothing. Anything already
	 * buffered is discarded rather than sent, and the next getWriter or getOutputStream goes
	 * straight to the wrapped response.
	 */
	public void disableXspCache(boolean keepCompression) {
        if(disableCache) {
            return;
        }
        disableCache = true;
        
        // Clear everything
        printWriter = null;
        outputStream = null;
        headerBlocks = null;
        bodyBlocks = null;
        currentBlockList = null;
        if(!keepCompression) {
            compressMode = COMPRESSION_NONE;
        }
    }
	public HttpServletResponse getDelegate() {
        return delegate;
    }
    /**
     * A list not yet allocated counts as zero bytes.
     */
    private long getDataLength() {
        return (headerBlocks!=null?headerBlocks.getLength():0)+(bodyBlocks!=null?bodyBlocks.getLength():0);
	}
	
    // initialize the response.
	public void initialize(HttpServletRequest request, FacesContextEx context) {
        // An empty or "gzip" parameter turns on GZIP, "gzip-nolength" turns on the streaming mode,
        // and any other value leaves compression off. In each case the client's Accept-Encoding
        // must contain "gzip" as a substring, and context must be a FacesContextExImpl or the cast
        // throws.
        String compressmode = context.getRequestParameters().getCompressMode();
	    if(StringUtil.isEmpty(compressmode) || compressmode.equals("gzip")) {
	        // Check if gzip should be enabled
	        String accept = request.getHeader("Accept-Encoding");
	        if(accept!=null && accept.indexOf("gzip")>=0) {
	            // Enable gzip compression
	            compressMode = COMPRESSION_GZIP;
	        }
	    }else if(compressmode.equals("gzip-nolength")) {
        	String accept = request.getHeader("Accept-Encoding");
            if(accept!=null && accept.indexOf("gzip")>=0) {
                // Enable gzip compression
                compressMode = COMPRESSION_GZIP_NOLENGTH;
            }
	    }
	    ((FacesContextExImpl)context).setXspResponse(this);
    }

	/**
	 * Creates fresh lists on each call, so earlier buffered bytes are dropped; header blocks hold
	 * 4096 bytes and body blocks 8192.
	 */
	private void initializeBlocks() {
        headerBlocks = new BlockList(4096);
        bodyBlocks = new BlockList(8192);
        currentBlockList = headerBlocks;  // write to the header by default
    }

	/**
	 * Listeners run in registration order; one added twice is notified twice.
	 */
	public void addCommitListener(CommitListener cl) {
	    if(commitListeners==null) {
	        commitListeners = new ArrayList<CommitListener>();
	    }
	    commitListeners.add(cl);
	}
    public void commitResponse() throws IOException {
        if(committed) {
            return;
        }

        // [PHASE-1] notify the listeners.
        if(commitListeners!=null) {
            for(int i=0,sz=commitListeners.size(); i<sz; i++) {
                commitListeners.get(i).beforeCommit();
            }
        }
        
	    // [PHASE-2] send the content.
        if(disableCache) {
            // The cache is disabled, terminate everything we opened for ZIP.
            if(printWriter!=null) {
                printWriter.flush();
            }
            if(outputStream!=null) {
                outputStream.flush();
            }
            if(straightGZIPOutputStream!=null) {
                GZIPOutputStream gz = straightGZIPOutputStream.gz;
                gz.finish();
                gz.flush();
            }
            return;
        }
		
	    // Flushes encoder buffers, such as an OutputStreamWriter's, into the blocks before their
	    // length is measured; getWriter and getOutputStream refuse each other, so at most one of
	    // these is set.
	    if(outputStream!=null) {
	        outputStream.flush();
	    }else if(printWriter!=null){
	        printWriter.flush();
	    }
	    
	    // Without an explicit status the response is sent as 200.
	    if(!statusSet) {
	        // Explicitly set the status to success
	        delegate.setStatus(HttpServletResponse.SC_OK);
	    }
	    if(compressMode==COMPRESSION_NONE) {
            // The length is the raw buffered size; for example, 5000 header bytes plus 20000 body
            // bytes give a Content-Length of 25000.
            delegate.setContentLength((int)getDataLength());
		    OutputStream out = delegate.getOutputStream();
	        copyTo(out);
	        out.flush();

	    }else if(compressMode==COMPRESSION_GZIP) {
		    delegate.setHeader("Content-Encoding","gzip");
            // Compressing into a ByteStreamCache first makes the compressed size known before any
            // byte is sent, at the cost of holding both copies in memory.
            ByteStreamCache cache = new ByteStreamCache();
			GZIPOutputStream gz = new GZIPOutputStream(cache.getOutputStream());
			copyTo(gz);
			gz.finish();
			OutputStream out = delegate.getOutputStream();
            delegate.setContentLength((int)cache.getLength());
			cache.copyTo(out);
	        out.flush();

	    }else if(compressMode==COMPRESSION_GZIP_NOLENGTH) {
		    delegate.setHeader("Content-Encoding","gzip");
		    OutputStream out = delegate.getOutputStream();
			// The gzip data is written straight to the wire, so no Content-Length is set here.
			GZIPOutputStream gz = new GZIPOutputStream(out);
			copyTo(gz);
			gz.finish();
	        out.flush();
	    }
        
        // [PHASE-3] notify the listeners.
        if(commitListeners!=null) {
            for(int i=0,sz=commitListeners.size(); i<sz; i++) {
                commitListeners.get(i).afterCommit();
            }
        }
        
		// Set only after all three phases, so a later call returns at the top.
		committed = true;
    }
	/**
	 * Header blocks go out before body blocks whatever order they were filled in, which lets
	 * content written after switchToHeader precede the body.
	 */
	private void copyTo(OutputStream out) throws IOException {
	    if(headerBlocks!=null) {
            for(Block b=headerBlocks.firstBlock; b!=null; b=b.next) {
                out.write(b.data,0,b.count);
            }
	    }
        if(bodyBlocks!=null) {
            for(Block b=bodyBlocks.firstBlock; b!=null; b=b.next) {
                out.write(b.data,0,b.count);
            }
        }
	}
	/**
	 * Flushes the ResponseWriter and ends its document so its pending output lands in the current
	 * list before the target changes.
	 */
	public void switchToHeader(ResponseWriter writer) throws IOException {
        if(disableCache) {
            return;
        }
	    writer.flush();
	    writer.endDocument();
	    currentBlockList = headerBlocks;
    }
	/**
	 * Same as switchToHeader, but later writes go to the body blocks.
	 */
	public void switchToBody(ResponseWriter writer) throws IOException {
        if(disableCache) {
            return;
        }
        writer.flush();
        writer.endDocument();
        currentBlockList = bodyBlocks;
    }
	
    // ================================================================
    // implementation of HttpServletResponse
    // ================================================================
	
    public void addCookie(Cookie arg0) {
        delegate.addCookie(arg0);
    }
    public void addDateHeader(String arg0,long arg1) {
        delegate.addDateHeader(arg0,arg1);
    }
    public void addHeader(String name,String value) {
        delegate.addHeader(name,value);
    }
    public void addIntHeader(String arg0,int arg1) {
        delegate.addIntHeader(arg0,arg1);
    }
    public boolean containsHeader(String arg0) {
        return delegate.containsHeader(arg0);
    }
    public String encodeRedirectUrl(String arg0) {
        return delegate.encodeRedirectUrl(arg0);
    }
    public String encodeRedirectURL(String arg0) {
        return delegate.encodeRedirectURL(arg0);
    }
    public String encodeUrl(String arg0) {
        return delegate.encodeUrl(arg0);
    }
    public String encodeURL(String arg0) {
        return delegate.encodeURL(arg0);
    }
    /**
     * While buffering, nothing may reach the client before commitResponse, so the call is
     * swallowed.
     */
    public void flushBuffer() throws IOException {
        // Nothing is flushed while the content is cached
        if(!disableCache) {
            return;
        }
        delegate.flushBuffer();
    }
    /**
     * The block lists grow without limit, so no fixed size is reported while buffering.
     */
    public int getBufferSize() {
        // The cache has no fixed size
        if(!disableCache) {
            return Integer.MAX_VALUE;
        }
        return delegate.getBufferSize();
    }
    public String getCharacterEncoding() {
        return delegate.getCharacterEncoding();
    }
    public String getContentType() {
        return delegate.getContentType();
    }
    public Locale getLocale() {
        return delegate.getLocale();
    }
    /**
     * Returns the same stream on repeat calls and throws if a writer was already handed out,
     * following the servlet rule that only one of the two may be used.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        if(outputStream!=null) {
            return outputStream;
        }
        if(printWriter!=null) {
            throw new IllegalStateException(ResourceHandler.getString("XspHttpServletResponse.CantgetanOutputSteamwhileaWriteri")); //$NON-NLS-1$
        }
        if (disableCache) {
            outputStream = getStraightOutputStream();
            return outputStream;
        }
        initializeBlocks();
        outputStream = new InternalOutputStream();
        return outputStream;
    }
    /**
     * With compression on, sets Content-Encoding and wraps the wrapped response's stream in gzip;
     * otherwise hands back that stream unchanged.
     */
    private ServletOutputStream getStraightOutputStream() throws IOException {
        if (compressMode == COMPRESSION_GZIP || compressMode == COMPRESSION_GZIP_NOLENGTH) {
            delegate.setHeader("Content-Encoding","gzip");
            straightGZIPOutputStream = new InternalGZIPOutputStream(delegate.getOutputStream());
            return straightGZIPOutputStream;
        }
        return delegate.getOutputStream();
    }
    public PrintWriter getWriter() throws IOException {
        if (printWriter != null) {
            return printWriter;
        }
        if (outputStream != null) {
            throw new IllegalStateException(ResourceHandler.getString("XspHttpServletResponse.CantgetaWriterwhileanOutputStream")); //$NON-NLS-1$
        }
        // The charset comes from the wrapped response, defaulting to UTF-8 when it is empty.
        String enc = delegate.getCharacterEncoding();
        if (StringUtil.isEmpty(enc)) {
            enc = "UTF-8"; //$NON-NLS-1$
        }
        if (disableCache) {
            printWriter = new FastPrintWriter(new OutputStreamWriter(getStraightOutputStream(), enc));
            return printWriter;
        }
        initializeBlocks();
        // Both spellings use the direct encoder; the comparison is case-sensitive, so other
        // spellings take the OutputStreamWriter route, which still writes into the blocks.
        if (enc.equals("UTF-8") || enc.equals("UTF8")) {
            printWriter = new FastPrintWriter(new WriterUTF8());
        }else {
            InternalOutputStream out = new InternalOutputStream();
            printWriter = new FastPrintWriter(new OutputStreamWriter(out, enc));
        }
        return printWriter;
    }
    public boolean isCommitted() {
    	return committed;
    }
    /**
     * Sets the flag directly without notifying listeners or sending anything.
     */
    public void setCommitted(boolean committed) {
    	this.committed = committed;
    }
    /**
     * Drops the writer or stream so a new one can be obtained; blocks are re-created only if they
     * already existed, so a response that was never written stays unallocated.
     */
    public void reset() {
        if(disableCache) {
            delegate.reset();
        }else {
            // Resets the response headers buffer
            delegate.reset(); 
            outputStream = null;
            printWriter = null;
            if(headerBlocks!=null) {
                initializeBlocks();
            }
        }
    }
    /**
     * Works like reset in buffered mode, discarding buffered content, except that resetBuffer is
     * forwarded instead of reset.
     */
    public void resetBuffer() {
        if(disableCache) {
            delegate.resetBuffer();
        }else {
            delegate.resetBuffer(); 
            // Resets the response body
            outputStream = null;
            printWriter = null;
            if(headerBlocks!=null) {
                initializeBlocks();
            }
        }
    }
    /**
     * In buffered mode the error response is final, so committed is set: later setters are ignored
     * and commitResponse returns without sending buffered content.
     */
    public void sendError(int arg0,String arg1) throws IOException {
        if(disableCache) {
            delegate.sendError(arg0,arg1);
        }else {
            delegate.sendError(arg0,arg1); 
            committed = true;
        }
    }
    /**
     * Same as the two-argument form.
     */
    public void sendError(int arg0) throws IOException {
        if(disableCache) {
            delegate.sendError(arg0);
        }else {
            delegate.sendError(arg0); 
            committed = true;
        }
    }
    /**
     * Marks the response committed for the same reason as sendError.
     */
    public void sendRedirect(String arg0) throws IOException {
        if(disableCache) {
            delegate.sendRedirect(arg0);
        }else {
            delegate.sendRedirect(arg0); 
            committed = true;
        }
    }
    /**
     * The block lists expand as needed, so a requested size has no effect while buffering.
     */
    public void setBufferSize(int arg0) {
        if(disableCache) {
            delegate.setBufferSize(arg0);
        }else {
            // Ignored, as the buffer is dynamically expanded
        }
    }
    /**
     * While buffering, headers still go to the wrapped response at once, since it has not sent
     * anything yet; they are dropped once committed. The setters that follow use the same rule.
     */
    public void setCharacterEncoding(String arg0) {
        if(disableCache) {
            delegate.setCharacterEncoding(arg0);
        }else {
            if(!committed) {
                delegate.setCharacterEncoding(arg0);
            }
        }
    }
    public void setContentLength(int arg0) {
        if(disableCache) {
            delegate.setContentLength(arg0);
        }else {
            if(!committed) {
                delegate.setContentLength(arg0);
            }
        }
    }
    public void setContentType(String arg0) {
        if(disableCache) {
            delegate.setContentType(arg0);
        }else {
            if(!committed) {
                delegate.setContentType(arg0);
            }
        }
    }
    public void setDateHeader(String name,long value) {
        if(disableCache) {
            delegate.setDateHeader(name,value);
        }else {
            if(!committed) {
                delegate.setDateHeader(name,value);
            }
        }
    }
    public void setHeader(String name,String value) {
        if(disableCache) {
            delegate.setHeader(name,value);
        }else {
            if(!committed) {
                delegate.setHeader(name,value);
            }
        }
    }
    public void setIntHeader(String arg0,int arg1) {
        if(disableCache) {
            delegate.setIntHeader(arg0,arg1);
        }else {
            if(!committed) {
                delegate.setIntHeader(arg0,arg1);
            }
        }
    }
    public void setLocale(Locale arg0) {
        if(disableCache) {
            delegate.setLocale(arg0);
        }else {
            if(!committed) {
                delegate.setLocale(arg0);
            }
        }
    }
    /**
     * statusSet is recorded even after commit, which stops commitResponse from forcing 200.
     */
    public void setStatus(int arg0,String arg1) {
        if(disableCache) {
            delegate.setStatus(arg0,arg1);
        }else {
            if(!committed) {
                delegate.setStatus(arg0,arg1);
            }
            statusSet = true;
        }
    }
    /**
     * Same rule as the two-argument form.
     */
    public void setStatus(int arg0) {
        if(disableCache) {
            delegate.setStatus(arg0);
        }else {
            if(!committed) {
                delegate.setStatus(arg0);
            }
            statusSet = true;
        }
    }
    /**
     * Stays false in cache-disabled mode, since the setters there do not record it.
     */
    public boolean isStatusSet() {
        return statusSet;
    }

}
