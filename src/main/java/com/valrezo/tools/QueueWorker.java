/*
 * Hands each item put into an unbounded blocking queue to process, one at a time and in order, on
 * a single minimum-priority thread. The thread starts in the constructor and blocks in take while
 * the queue is empty. Exceptions from process are logged and the loop carries on.
 */
package com.valrezo.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class QueueWorker<T>
{
	final BlockingQueue<T> queue = new LinkedBlockingQueue<T>();
	boolean stopped = false;

	public QueueWorker()
	{
		worker.start();
	}

	public final void enqueue(T obj)
	{
		try
		{
			queue.put(obj);
		}
		catch (InterruptedException e)
		{
			Logger.logException(e);
		}
	}

	protected abstract void process(T obj);

	private Thread worker = new Thread(new Runnable()
	{

		public void run()
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			while (true)
			{
				if (!stopped)
				{
					try
					{

						T obj = queue.take();
						process(obj);
					}
					catch (InterruptedException ignored)
					{

					}
					catch (Exception e)
					{
						Logger.logException(e);
					}
				} else
					break;
			}
		}
	});


}
