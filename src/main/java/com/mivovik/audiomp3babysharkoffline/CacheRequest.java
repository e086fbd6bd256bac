package com.mivovik.audiomp3babysharkoffline;

/**
 * A pending cache request. The activities only keep a field of this type, and it stays null.
 */
public final class CacheRequest {
}
