/*
 * Only the first fire call on an instance returns true or runs its runnable.
 */
package com.midavel.tools.misc;

final public class SingleShot
{
	private boolean flag = true;

	public boolean fire()
	{
		boolean fire = flag;

		flag = false;

		return fire;
	}
	public void fire(Runnable runnable)
	{
		if(fire())
		{
			runnable.run();
		}
	}
}
