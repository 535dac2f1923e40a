// Stand-in for an Amazon APS slot size (com.amazon.device.ads.DTBAdSize) and its video form (DTBAdSize.DTBVideo).
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    /**
     * Package-private in this stub, unlike the APS SDK, where this getter is public.
     */
    String getSlotUUID() {
        return slotUUID;
    }

    @Override
    public String toString() {
        return width + "x" + height + " slot " + slotUUID;
    }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int width, int height, String slotUUID) {
            super(width, height, slotUUID);
        }

        @Override
        public String toString() {
            return "video " + super.toString();
        }
    }
}
