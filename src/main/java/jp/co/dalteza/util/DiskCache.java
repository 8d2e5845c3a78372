/*
 * Contract for objects that write and read themselves through data streams.
 */
package jp.co.dalteza.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface DiskCache {
    void writeData(DataOutputStream fos);
    void readData(DataInputStream fis);
}
