// Replacement for vintage-chroma (not served): how channel values are shown.
package com.pavelsikun.vintagechroma;

public enum IndicatorMode {
    DECIMAL
}
