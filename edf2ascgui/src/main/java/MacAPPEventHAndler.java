/**
 * Routes the macOS application menu's About and Quit to the converter window. edf2ascGUI looks
 * this class up by name and calls setApp only on Mac OS X; where java.awt.Desktop refuses these
 * handlers, the exception reaches setupMacEventHandlers, which goes on without them.
 */
public class MacAPPEventHAndler {

    public void setApp(final edf2ascGUI app) {
        java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
        desktop.setAboutHandler(new java.awt.desktop.AboutHandler() {

            public void handleAbout(java.awt.desktop.AboutEvent evt) {
                app.aboutMenuItemActionPerformed(null);
            }
        });
        desktop.setQuitHandler(new java.awt.desktop.QuitHandler() {

            public void handleQuitRequestWith(java.awt.desktop.QuitEvent evt, java.awt.desktop.QuitResponse response) {
                app.exitForm();
            }
        });
    }
}
