package ws.test;

import java.util.Iterator;

/**
 * Array-backed FIFO of non-null items. Live items sit in [beginIndex, endIndex). The array grows
 * or compacts left when the end is reached, and shrinks on pop. Methods return null or do nothing
 * when the queue is empty or released.
 */
public class Queue<T>
{
	private int beginIndex;
	private int endIndex;
	
	private int capacity;
	private Object[] items;
	
	private boolean released = false;

	
	public Queue()
	{
		this(10);
	}
	
	
	public Queue(int capacity)
	{
		this.beginIndex = 0;
		this.endIndex = 0;
		// Zero or negative capacity becomes 1, so growth by min(capacity, 1024) is never zero.
		if(capacity < 1)
			capacity = 1;
		this.capacity = capacity;
		this.items = new Object[capacity];
	}
	
	
	public synchronized void release()
	{
		if(this.released == true)
			return;
		this.released = true;
		for(int i=0; i<this.items.length; i++)
			this.items[i] = null;
		this.beginIndex = 0;
		this.endIndex = 0;
		this.items = null;
	}

	
	@SuppressWarnings("unchecked")
	public synchronized void push(T item)
	{
		if(this.released == true)
			return;
		// Nulls are dropped because pop() uses null to mean empty.
		if(item == null)
			return;
		
		//CASE: "beginPosition" equals "endPosition"
		if(this.beginIndex == this.endIndex)
		{
			// An empty queue rewinds to slot 0, so a drained queue never needs a shift or growth.
			this.beginIndex = this.endIndex = 0;
		}

		//CASE: the queue has reached the end of the array where must start to insert elements
		if(this.endIndex == this.capacity)
		{
			//CASE: if first position is not in the first quarter, shift the elements to the start of the array
			if(this.beginIndex > (this.capacity >> 2))
			{
				//reorganize (shift left) the elements (inside the queue)
				for(int i=0; i<this.endIndex - this.beginIndex; i++)
					this.items[i] = this.items[i + this.beginIndex];                                                                                  
				// Example: capacity 8, begin 3, end 8. Five items move to slots 0..4 and end
				// becomes 5.
				this.endIndex -= this.beginIndex;
				this.beginIndex = 0;

				//release references
				for(int i=this.endIndex; i<this.items.length; i++)
					this.items[i] = null;
			}
			//CASE: extend (reallocate) the array
			else
			{
				//new allocated array must be more large than previous one
				int increaseSize = Math.min(this.capacity, 1024);
				// Growth doubles the array, capped at 1024 extra slots: 10 becomes 20, 4096
				// becomes 5120.
				Object[] newItems = new Object[this.capacity + increaseSize];
				
				//reorganize (shift left) the elements (inside the queue) as and copy them in the new array
				for(int i=0; i<this.endIndex - this.beginIndex; i++)
					newItems[i] = this.items[i + this.beginIndex];
				this.endIndex -= this.beginIndex;
				this.beginIndex = 0;
				
				//release old array
				for(int i=0; i<this.items.length; i++)
					this.items[i] = null;

				//use the new array
				this.items = newItems;
				this.capacity += increaseSize;
			}
		}
		
		this.items[this.endIndex] = item;
		this.endIndex++;
	}

	
	@SuppressWarnings("unchecked")
	public synchronized T pop()
	{
		Object item = null;

		if(this.released == true)
			return null;
		//CASE: "beginPosition" equals "endPosition"
		if(this.beginIndex == this.endIndex)
			return null;

		//extract the item
		item = this.items[this.beginIndex];
		this.items[this.beginIndex] = null;
		this.beginIndex++;

		//CASE: if there are less than half of elements and delta capacity is larger than 1024, reallocate array with smaller size
		if(this.capacity <= 2048)
			return (T)item;
		int count = this.endIndex - this.beginIndex;
		if(count >= (this.capacity >> 1))
			return (T)item;
		// Rounds count up to the next multiple of 1024, always leaving headroom: 0 gives 1024,
		// 1500 gives 2048, 1024 gives 2048.
		int newCapacity = 1024 * (1 + (count / 1024));  
		// Shrinks only when that frees at least 1024 slots. Example: capacity 3072 with 1000 items
		// becomes 1024.
		if(this.capacity - newCapacity < 1024)
			return (T)item;
					
		//allocate new array, reorganize data by shift left and copy it in the new array
		Object[] newItems = new Object[newCapacity];
		for(int i=0; i<count; i++)
		{
			newItems[i] = this.items[i + this.beginIndex];
			this.items[i + this.beginIndex] = null;
		}
		this.endIndex = count;
		this.beginIndex = 0;
		
		//use the new array
		this.items = newItems;
		this.capacity = newCapacity;
		
		return (T)item;
	}

	
	public synchronized void clear()
	{
		if(this.released)
			return;
		// Nothing queued, so the array and its capacity stay as they are.
		if(this.beginIndex == this.endIndex)
			return;

		for(int i=this.beginIndex; i<this.endIndex; i++)
			this.items[i] = null;
		// An oversized array is replaced by a fresh 1024-slot one. Smaller arrays keep their size.
		if(this.capacity > 1024)
		{
			this.capacity = 1024;
			this.items = new Object[this.capacity];
		}
		this.beginIndex = 0;
		this.endIndex = 0;
	}
	
	
	/**
	 * After release() both indices are 0, so this reports 0.
	 */
	public synchronized int size()
	{
		return this.endIndex - this.beginIndex;
	}


	@SuppressWarnings("unchecked")
	public synchronized T itemAt(int index)
	{
		if(released)
			return null;
		if((index < 0) || (index + this.beginIndex >= this.endIndex))
			return null;

		return (T)this.items[this.beginIndex + index];
	}
	
	
	/**
	 * Not synchronized. The iterator keeps the current array and bounds, so later pushes, pops or
	 * reallocations are not reflected.
	 */
	public Iterator<T> iterator()
	{
		return new QueueIterator(this.items, this.beginIndex, this.endIndex);  
	}
	
	
	private class QueueIterator implements Iterator<T>
	{
		private int index;
		private int endIndex;
		
		private Object[] items;
		
		public QueueIterator(Object[] items, int beginIndex, int endIndex)
		{
			this.items = items;
			this.index = beginIndex;
			this.endIndex = endIndex;
		}

		public boolean hasNext()
		{
			return (this.index < this.endIndex);
		}

		public T next()
		{
			// Past the end this returns null instead of throwing NoSuchElementException.
			if(this.index >= this.endIndex)
				return null;
			
			@SuppressWarnings("unchecked")
			T item = (T)this.items[this.index];
			this.index++;
			return item;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("Operation is not supported by this Iterator");
		}
		
	}
}
