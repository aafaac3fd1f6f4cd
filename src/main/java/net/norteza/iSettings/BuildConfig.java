package net.norteza.iSettings;

/**
 * 이 클래스는 빌드 시스템에서 자동 생성되는 것으로
 * 여러분이 수정하면 안됩니다.
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
