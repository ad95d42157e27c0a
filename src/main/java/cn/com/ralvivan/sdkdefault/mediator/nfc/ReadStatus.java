package cn.com.ralvivan.sdkdefault.mediator.nfc;

/**
 * Where a card read stands, as the readers report it.
 */
public enum ReadStatus {
    READ_START,
    READ_OK,
    READ_FAILED,
    CARD_LOST
}
