/*
 * Stand-in (test scope): a helmet lock for the SDK's HelmetLockKit, on FakeBleDevice's radio. It
 * answers from its own state: 0xC3 with the helmet target 8 (its lock opens, unless `jammed` names
 * "lock"), 0x31 with its voltage and lock bit, and 0xFA with a 0xFB reply carrying its lock status,
 * firmware and hardware version bytes, battery level and the last four bytes of its MAC.
 */
package com.cyraria.nbiot.fake;

public class FakeHelmetLock extends FakeBleDevice {
    public String hardware = "2.0";

    public FakeHelmetLock(String address, String name, String key) {
        super(address, name, key);
    }

    @Override
    protected byte[] answer(int command, byte[] data) {
        int[] fw = firmware();
        switch (command) {
            case 0xC3:
                if (data[0] != 8) {
                    return null;
                }
                boolean opened = !isJammed("lock");
                // locked only ever goes from true to false here; a test sets it back through the
                // field or configure("locked=true").
                locked &= !opened;
                log.add(opened ? "unlocked" : "unlock refused");
                return reply(0xC3, 8, data[1], opened ? 0 : 1);
            case 0x31:
                return reply(0x31, voltage >> 8, voltage, locked ? 0 : 1, 0, fw[0], fw[1], fw[2]);
            case 0xFA:
                String[] hw = hardware.split("\\.");
                String[] mac = device.getAddress().split(":");
                return reply(0xFB, locked ? 0 : 1, fw[0], fw[1], Integer.parseInt(hw[0]), Integer.parseInt(hw[1]), battery,
                        Integer.parseInt(mac[2], 16), Integer.parseInt(mac[3], 16), Integer.parseInt(mac[4], 16),
                        Integer.parseInt(mac[5], 16));
            default:
                return null;
        }
    }
}
