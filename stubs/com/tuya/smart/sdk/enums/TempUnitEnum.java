// Stand-in for the home SDK (com.tuya.smart.sdk.enums.TempUnitEnum): the temperature units, by their cloud value.
package com.tuya.smart.sdk.enums;

public enum TempUnitEnum {
    Celsius(1), Fahrenheit(2);

    private final int type;

    TempUnitEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
