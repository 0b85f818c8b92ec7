/*
 * Builds the Test window from the command-line arguments when run.
 */
package gartanix;

final class MainRunner implements Runnable
{
    private String[] args;
    
    MainRunner(final String[] args) {
        this.args = args;
    }
    
    @Override
    public final void run() {
        new Test(this.args);
    }
}
