/*
 * Stand-in (test scope): a scooter for the SDK's BluetoothKit, on FakeBleDevice's radio. It answers
 * from its own state, in the reply layouts BleClient.dispatchResponse reads: unlock 0x05 and lock
 * 0x15 (its locked state changes), IoT info 0x31, vehicle info 0x60, battery cover 0x81, and 0xC3
 * for the saddle (target 2) and the tail box (target 3). A part named in `jammed` refuses.
 */
package com.cyraria.nbiot.fake;

public class FakeScooter extends FakeBleDevice {
    public int speed;             // km/h
    public int mode = 1;          // 1 low, 2 medium, 3 high
    public int odometer;          // metres, sent in tens of metres
    public int range = 20_000;    // remaining range, metres, sent in tens of metres
    public boolean batteryCoverOpen, saddleOpen, tailBoxOpen;

    public FakeScooter(String address, String name, String key) {
        super(address, name, key);
    }

    /** "ADDRESS,NAME,KEY[,field=value...]", e.g. from the start command's -Dscooter. */
    public static FakeScooter fromSpec(String spec) {
        String[] p = spec.split(",", 4);
        FakeScooter scooter = new FakeScooter(p[0], p[1], p[2]);
        if (p.length > 3) scooter.configure(p[3]);
        return scooter;
    }

    @Override
    protected byte[] answer(int command, byte[] data) {
        int[] fw = firmware();
        switch (command) {
            case 0x05:
            case 0x15:
                boolean lock = command == 0x15;
                if (isJammed("lock")) {
                    log.add((lock ? "lock" : "unlock") + " refused");
                    return reply(command, 0);
                }
                locked = lock;
                log.add(lock ? "locked" : "unlocked");
                return reply(command, 1);
            case 0x31:
                return reply(0x31, voltage >> 8, voltage, locked ? 0 : 1, 0, fw[0], fw[1], fw[2]);
            case 0x60:
                int s = speed * 10, o = odometer / 10, r = range / 10;
                return reply(0x60, battery, mode, s >> 8, s, o >> 8, o, r >> 8, r);
            case 0x81:
                batteryCoverOpen = !isJammed("batteryCover");
                log.add(batteryCoverOpen ? "battery cover opened" : "battery cover stuck");
                return reply(0x81, data[0], batteryCoverOpen ? 0 : 1);
            case 0xC3:
                String part = data[0] == 2 ? "saddle" : data[0] == 3 ? "tailBox" : null;
                if (part == null) {
                    return null;
                }
                boolean opened = !isJammed(part);
                // No command here closes the saddle or tail box (or the battery cover above), so
                // an opened part stays open until a test resets its field.
                if (data[0] == 2) saddleOpen |= opened;
                else tailBoxOpen |= opened;
                log.add(part + (opened ? " opened" : " stuck"));
                return reply(0xC3, data[0], data[1], opened ? 0 : 1);
            default:
                return null;
        }
    }
}
