/*
 * Lists the transport types in a fixed order, each pairing a display name with a drawable and a
 * sound resource. next and previous wrap around the list through fromRank, and random picks any
 * type with equal chance.
 */
package com.mimera.onthego;

import java.util.Random;

enum TransportType {

    /**
     * Constant order sets each ordinal, which cards use in their saved-edit keys; reordering or
     * inserting constants shifts which edits belong to which type.
     */
    CAR("Car", R.drawable.otg_car, R.raw.otg_car),
    MOTORCYCLE("Motorcycle", R.drawable.otg_motorcycle, R.raw.otg_motorcycle),
    SCHOOL_BUS("School Bus", R.drawable.otg_school_bus, R.raw.otg_school_bus),
    BUS("Bus", R.drawable.otg_bus, R.raw.otg_bus),
    AIRPLANE("Airplane", R.drawable.otg_airplane, R.raw.otg_airplane),
    HELICOPTER("Helicopter", R.drawable.otg_helicopter, R.raw.otg_helicopter),
    SPACE_SHUTTLE("Space Shuttle", R.drawable.otg_space_shuttle, R.raw.otg_space_shuttle),
    TRAIN("Train", R.drawable.otg_train, R.raw.otg_train),
    TRAM("Tram", R.drawable.otg_tram, R.raw.otg_tram),
    MONORAIL("Monorail", R.drawable.otg_monorail, R.raw.otg_monorail),
    BOAT("Boat", R.drawable.otg_boat, R.raw.otg_boat),
    SAILBOAT("Sailboat", R.drawable.otg_sailboat, R.raw.otg_sailboat),
    TRACTOR("Tractor", R.drawable.otg_tractor, R.raw.otg_tractor),
    FORKLIFT("Forklift", R.drawable.otg_forklift, R.raw.otg_forklift),
    BULLDOZER("Bulldozer", R.drawable.otg_bulldozer, R.raw.otg_bulldozer),
    DUMP_TRUCK("Dump Truck", R.drawable.otg_dump_truck, R.raw.otg_dump_truck),
    EXCAVATOR("Excavator", R.drawable.otg_excavator, R.raw.otg_excavator),
    POLICE_CAR("Police Car", R.drawable.otg_police_car, R.raw.otg_police_car),
    AMBULANCE("Ambulance", R.drawable.otg_ambulance, R.raw.otg_ambulance),
    FIRE_ENGINE("Fire Engine", R.drawable.otg_fire_engine, R.raw.otg_fire_engine),
    TOW_TRUCK("Tow Truck", R.drawable.otg_tow_truck, R.raw.otg_tow_truck),
    VAN("Van", R.drawable.otg_van, R.raw.otg_van),
    HOT_AIR_BALLOON("Hot Air Balloon", R.drawable.otg_hot_air_balloon, R.raw.otg_hot_air_balloon),
    BICYCLE("Bicycle", R.drawable.otg_bicycle, R.raw.otg_bicycle);

    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Counts the 24 constants; it can call values() because enum constants are created before the
     * other static fields.
     */
    private static final int numModes = TransportType.values().length;

    public final String name;
    public final int illustration;
    public final int sound;

    TransportType(String name, int illustration, int sound) {
        this.name = name;
        this.illustration = illustration;
        this.sound = sound;
    }

    /**
     * Accepts ranks from minus the count up to one below it, adding the count once to negatives:
     * -1 gives index 23, BICYCLE.
     */
    public static TransportType fromRank(int rank) {
        return values()[rank < 0 ? rank + numModes : rank];
    }

    public TransportType previous() {
        // Java's remainder keeps the sign, so CAR gives (0 - 1) % 24 = -1, which fromRank turns
        // into BICYCLE.
        return fromRank((this.ordinal() - 1) % numModes);
    }

    public TransportType next() {
        // BICYCLE gives (23 + 1) % 24 = 0, wrapping to CAR.
        return fromRank((this.ordinal() + 1) % numModes);
    }

    public static TransportType random() {
        return fromRank(random.nextInt(numModes));
    }
}
