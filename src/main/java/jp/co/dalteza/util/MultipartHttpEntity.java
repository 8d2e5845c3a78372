/*
 * Builds a multipart request body from a list of parts, each either a string's bytes or a file
 * stream, and serves it one byte at a time. getContent and writeTo both read from one shared
 * MultipartInputStream, which walks the part list by a running position and asks each part for its
 * next byte. Each part emits its optional content-type header and a blank line, then its value,
 * then a boundary after it. getContentLength adds up each part's size with boundary, so all parts
 * must be added, and the last one marked, before the length or body is read. Nothing resets the
 * read positions, so the body can be read through once.
 */
package jp.co.dalteza.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class MultipartHttpEntity implements HttpEntity {
	private static final String TAG = "MultipartHttpEntity";
	public static final String EntitySeparater = "\r\n";
	/**
	 * The boundary is written after each part's value, not before it; this text is 15 bytes and
	 * LastBoundary is 17.
	 */
	public static final String Boundary = "--END_OF_PART" + EntitySeparater;
	public static final String LastBoundary = "--END_OF_PART--" + EntitySeparater;
	/**
	 * The boundary parameter names the same token used in Boundary and LastBoundary.
	 */
	private static final BasicHeader ContentType = new BasicHeader("Content-Type", "multipart/related; boundary=\"END_OF_PART\"");
	private ArrayList<HttpEntityPart> mHttpEntityPartList;
	/**
	 * Created once per entity and never reset, so getContent and writeTo continue from wherever
	 * the other stopped.
	 */
	private MultipartInputStream mMultipartInputStream;

	/**
	 * コンストラクタ
	 */
	public MultipartHttpEntity() {
		mHttpEntityPartList = new ArrayList<HttpEntityPart>();
		mMultipartInputStream = new MultipartInputStream();
	}

	@Override
	public void consumeContent() throws IOException {

	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		return mMultipartInputStream;
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public long getContentLength() {
		// Example: two string parts "abc" with no content type, the second marked last, give (3 +
		// 15) + (3 + 17) = 38.
		long ret = 0;
		int size = mHttpEntityPartList.size();

		for (int iCount = 0; iCount < size; iCount++) {
			ret += mHttpEntityPartList.get(iCount).getSizeWithBoundary();
		}

		return ret;
	}

	@Override
	public Header getContentType() {
		return ContentType;
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// Reads 1024-byte chunks until read returns 0 or -1. Because the stream is shared, bytes
		// already taken through getContent are not written again.
		byte[] buffer = new byte[1024];
		int readSize;
		while ((readSize = mMultipartInputStream.read(buffer)) > 0) {
			outstream.write(buffer, 0, readSize);
		}
	}

	/**
	 * Parts must be added before reading starts, since the stream locates a part by summing the
	 * sizes of the parts before it.
	 */
	public boolean add(HttpEntityPart entityPart) {
		return mHttpEntityPartList.add(entityPart);
	}

	public void add(int index, HttpEntityPart entityPart) {
		mHttpEntityPartList.add(index, entityPart);
	}

	public void clear() {
		mHttpEntityPartList.clear();
	}

	public HttpEntityPart remove(int index) {
		return mHttpEntityPartList.remove(index);
	}

	public boolean remove(Object entityPart) {
		return mHttpEntityPartList.remove(entityPart);
	}

	public int size() {
		return mHttpEntityPartList.size();
	}

	/**
	 * One part with its own read position over three regions: header bytes, value and boundary.
	 */
	public static class HttpEntityPart {
		//FileInputStreamか値(byte[])が入る
		private Object mValue;
		/**
		 * Stays empty when no content type is given, so the header region has length 0.
		 */
		private byte[] mContentTypeAndSeparater = new byte[0];
		private String mBoundary = Boundary;
		private long mReadPosition = 0;
		/**
		 * Header bytes plus value bytes; the boundary is counted separately in
		 * getSizeWithBoundary.
		 */
		private long mLengthWithoutBoundary = 0;

		/**
		 * コンストラクタ
		 */
		public HttpEntityPart(Header contentType, InputStream valueWithoutBoundary) {
			mValue = valueWithoutBoundary;

			if (valueWithoutBoundary instanceof FileInputStream) {
				try {
					// Only a FileInputStream gets a length, from its channel size. Any other
					// InputStream, or a failed size lookup, leaves 0 value bytes.
					mLengthWithoutBoundary = ((FileInputStream) valueWithoutBoundary).getChannel().size();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}
			}

			if (contentType != null) {
				// The header's text followed by two CRLFs, a header line and then the blank line
				// before the value.
				mContentTypeAndSeparater = (contentType.toString() + EntitySeparater + EntitySeparater).getBytes();
				mLengthWithoutBoundary += mContentTypeAndSeparater.length;
			}
		}

		/**
		 * コンストラクタ
		 */
		public HttpEntityPart(Header contentType, String valueWithoutBoundary) {
			mValue = valueWithoutBoundary.getBytes();
			// The length is counted in bytes of the platform default encoding, not in characters.
			mLengthWithoutBoundary = valueWithoutBoundary.getBytes().length;

			if (contentType != null) {
				mContentTypeAndSeparater = (contentType.toString() + EntitySeparater + EntitySeparater).getBytes();
				mLengthWithoutBoundary += mContentTypeAndSeparater.length;
			}
		}

		public boolean isLastHttpEntityPart() {
			// Comparing references works because mBoundary only ever holds one of the two
			// constants.
			return mBoundary == LastBoundary;
		}

		/**
		 * 最後のMultipartかを設定します。
		 * デフォルトはfalseです。
		 * @param lastHttpEntityPart trueの場合、最後のMultipartになります。
		 */
		public void setLastHttpEntityPart(boolean lastHttpEntityPart) {
			if (lastHttpEntityPart) {
				mBoundary = LastBoundary;
			} else {
				mBoundary = Boundary;
			}
		}

		public long getSizeWithBoundary() {
			// Example: 10 value bytes give 25, or 27 when the part is the last one.
			return mLengthWithoutBoundary + mBoundary.getBytes().length;
		}

		/**
		 * Picks the region by position: header [0, h), value [h, L), boundary [L, L + b), and -1
		 * beyond. Example: no header, value "ab": positions 0 and 1 are the value, 2 to 16 the
		 * boundary, and 17 returns -1.
		 */
		public int read() {
			int ret = -1;

			if (mReadPosition < mContentTypeAndSeparater.length) {
				ret = mContentTypeAndSeparater[(int) mReadPosition];
				mReadPosition += 1;
			} else if (mReadPosition < mLengthWithoutBoundary) {
				// The offset is needed only for byte arrays; a file stream is read in sequence and
				// the offset is not used.
				int tempPosition = (int) (mReadPosition - mContentTypeAndSeparater.length);
				if (mValue instanceof byte[]) {
					ret = ((byte[]) mValue)[tempPosition];
				} else {
					try {
						ret = ((FileInputStream) mValue).read();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						// read declares no IOException, so the failure is wrapped here and
						// unwrapped by MultipartInputStream.read.
						throw new IllegalStateException(e);
					}
				}

				mReadPosition += 1;
			} else if (mReadPosition < getSizeWithBoundary()) {
				ret = mBoundary.getBytes()[(int) (mReadPosition - mLengthWithoutBoundary)];
				mReadPosition += 1;
			}

			return ret;
		}

		/**
		 * Only a file stream is closed; byte-array values need nothing.
		 */
		public void close() throws IOException {
			if (mValue instanceof FileInputStream) {
				((FileInputStream) mValue).close();
			}
		}
	}

	class MultipartInputStream extends InputStream {
		private long mReadPosition = 0;

		@Override
		public boolean markSupported() {
			return false;
		}

		@Override
		public long skip(long byteCount) throws IOException {
			// Reads and discards byte by byte, and reports byteCount even if the end came first.
			for (int iCount = 0; iCount < byteCount; iCount++) {
				read();
			}
			return byteCount;
		}

		@Override
		public int read() throws IOException {
			// Sums part sizes until the total passes the position, then reads from that part.
			// Example: sizes 18 and 20, position 18: the total 18 does not pass it, 38 does, so
			// the second part is read. Each part's own position stays in step because bytes are
			// taken strictly in order. An empty list or a position past all parts returns -1.
			int ret = -1;
			long partTotalSize = 0;
			ArrayList<HttpEntityPart> entityList = mHttpEntityPartList;
			int size = entityList.size();

			loop:
			for (int iCount = 0; iCount < size; iCount++) {
				HttpEntityPart httpEntityPart = entityList.get(iCount);
				partTotalSize += httpEntityPart.getSizeWithBoundary();
				if (mReadPosition < partTotalSize) {
					try {
						ret = httpEntityPart.read();
					} catch (IllegalStateException e) {
						// Restores the IOException that HttpEntityPart.read wrapped, so callers
						// see the stream's usual failure type.
						if (e.getCause() instanceof IOException) {
							throw (IOException) e.getCause();
						}
						throw e;
					}
					mReadPosition++;
					break loop;
				}
			}

			return ret;
		}

		@Override
		public void close() throws IOException {
			super.close();

			ArrayList<HttpEntityPart> entityList = mHttpEntityPartList;
			int size = entityList.size();

			for (int iCount = 0; iCount < size; iCount++) {
				// Closes every part's file stream, including parts not yet read.
				entityList.get(iCount).close();
			}
		}
	}
} //end of MultipartHttpEntity
