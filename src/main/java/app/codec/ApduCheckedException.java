package app.codec;

/** Status raised by the checked byte copies when a range is refused. */
public class ApduCheckedException extends StatusWordException {

    public ApduCheckedException(short status) {
        super(status);
    }
}
