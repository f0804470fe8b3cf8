/*
 * Loads every menu, vehicle, countdown and race-status image into Drawing's static fields in one
 * constructor run. A failed load skips all the loads after it and is only logged, so those fields
 * stay null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the art that Drawing holds; Game builds it once while the logo shows.
 */
public class Intro {

    public Intro() {
        try {
            Drawing.arrowLeft = Image.createImage("/arrow_l.png");
            Drawing.arrowRight = Image.createImage("/arrow_r.png");
            Drawing.lockIcon = Image.createImage("/lock.png");

            // Reads one file per vehicle slot, /vehicle0.png and /vehicle1.png, since the array
            // holds two.
            for (int i = 0; i < Drawing.vehicleImages.length; i++) {
                Drawing.vehicleImages[i] = Image.createImage("/vehicle" + i + ".png");
            }

            // Images 2, 1 and 0 count down; image 3 shows the start.
            for (int i = 0; i < Drawing.countdownImages.length; i++) {
                // The array length of four fixes the files read, /count0.png to /count3.png, in
                // index order.
                Drawing.countdownImages[i] = Image.createImage("/count" + i + ".png");
            }

            Drawing.gaugeImage = Image.createImage("/gauge.png");
            Drawing.finishImage = Image.createImage("/finish.png");
            Drawing.fuelEmptyImage = Image.createImage("/fuel.png");
            Drawing.penaltyImage = Image.createImage("/penalty.png");
            Drawing.warningImage = Image.createImage("/warning.png");
            Drawing.startImage = Image.createImage("/start.png");
        } catch (Exception e) {
            // Only logs the failure, so the constructor still returns and the game goes on with
            // the images loaded before it.
            Storage.logError(e, "Intro");
        }
    }
}
