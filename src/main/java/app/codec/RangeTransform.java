/*
 * Declares a byte-range transform and a two-byte variant, both able to throw StatusWordException.
 */
package app.codec;

public interface RangeTransform extends Lifecycle, Keyed {
    void transformRange(byte[] buffer, short offset, short length) throws StatusWordException;


    short transformShort(byte[] buffer, short offset) throws StatusWordException;
}
