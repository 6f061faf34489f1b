package es.cyrirex.it.gol;

import java.util.Vector;

/**
 * This class is a true FIFO channel of objects with a maximum
 * length. Its methods are the same any other vector has
 * (and this class it actually inherited from <code>Vector</code>
 * class) except that it rejects new additions if its length is equal
 * to the maximum established in the contructor.
 */
public class FixedLengthQueue extends Vector {
   /** Maximum queue length */
   int _maxSize;
   
   /**
    * Builder.
    * 
    * @param s Maximum length for the queue
    */
   public FixedLengthQueue (int s) {
      // push rejects a new item once size equals this value, so a value of 0 rejects every push.
      _maxSize = s;
   }
   
   /**
    * Adds an object to this queue if this it not full.
    * 
    * @param o New object to add
    * @throws FullQueueException
    */
   public void addElement (Object o) {
      // This goes through push, so addElement also throws FullQueueException when the queue is
      // full.
      push ( o );
   }

   /**
    * Checks whether this queue is empty or not.
    * 
    * @return True if queue is empty. False otherwise.
    */
   public boolean  empty ( ) { 
      if ( size ( ) == 0 )
         return ( true );
      return ( false );
   }

   /**
    * Returns the first element but does not remove it. 
    * 
    * @return First element's reference.
    * @throws EmptyQueueException
    */
   public Object peek()
      throws EmptyQueueException {
      if ( size ( ) == 0 )
         throw new EmptyQueueException ( );
      // push appends at the end, so index 0 always holds the oldest element.
      return ( firstElement ( ) );
   }

   /**
    * Returns the first element and removes it from the queue. 
    * 
    * @return First element's reference.
    * @throws EmptyQueueException
    */
   public Object  pop()
      throws EmptyQueueException {
      if ( size ( ) == 0 )
         throw new EmptyQueueException ( );
      // Removing index 0 shifts the remaining elements down, so the next oldest becomes the head.
      return ( remove ( 0 ) );
   }

   /**
    * Adds a new element to queue. It returns the same element given
    * as parameter. 
    * 
    * @param item New element
    * @return New element's reference.
    * @throws FullQueueException
    */
   public Object  push(Object item)
      throws FullQueueException {
      if ( size ( ) == _maxSize ) throw new FullQueueException ( );
      add ( item );
      return ( item );
   }

   /**
    * Finds an element in the queue. 
    * 
    * @param o Element to search
    * @return Return its position in the queue, or -1 if not found.
    */
   public int search(Object o) {
      int length = size ( );
      for ( int i = 0; i < length; i++ ) {
         Object e = elementAt ( i );
         // The position is 1-based from the head: the head is 1 and the newest element is size().
         // Not found gives -1.
         if ( e.equals ( o ) ) return ( i + 1 );
      }
      return ( -1 );
   }
   
}
