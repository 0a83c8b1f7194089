/*
 * Entry point that hands control to the JavaFX launcher for CXNexusApp.
 */
package us.daldatro;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) {
        Application.launch(CXNexusApp.class, args);
    }
}
