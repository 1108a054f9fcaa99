package com.jalvibex.library.network.data;

/**
 * Why a network event carries no body text.
 */
public enum NoBodyReason {
    None,
    NoData,
    NoContentType,
    UnsupportedContentType,
    UnsupportedCharset,
    EncodedContent,
    SizeTooLarge,
    CantReadData
}
