/*
 * Converts a string to bytes through one shared, pluggable decoder. While no decoder is set,
 * conversion returns null and canConvert reports false.
 */
package com.norratro.utils.service;

public class ByteCodec {
    // 文字列を受け取って byte 配列を返すデコーダ
    public interface Decoder {
        // tgt に対応するバイトを targetMem に埋める
        int fill(String tgt, byte[] targetMem);
        // byte 配列の長さを調べる
        int byteLength(String tgt);
    }
    
    // デコーダ（未設定の場合はnull）
    static Decoder decoder = null;

    public static byte[] toBytes(String tgt) {
        byte[] targetMem = null;
        if (decoder != null) {
            // The array is sized from byteLength before fill writes into it, so both methods must
            // agree on the length for the same string.
            targetMem = new byte[decoder.byteLength(tgt)];
            decoder.fill(tgt, targetMem);
        }
        return targetMem;
    }

    public static boolean canConvert(String tgt) {        
        return (decoder != null && decoder.byteLength(tgt)>0);
    }
}
