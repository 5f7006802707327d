/*
 * Declares a start and stop pair that every implementer must provide.
 */
package app.control;

public interface Controllable
{
	abstract void start();
	abstract void stop();
}
