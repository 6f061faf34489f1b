/*
 * Fixed-capacity LIFO stack built on a Vector, with the top as the last element. The push method
 * throws FullStackException once the size reaches the depth given at construction, and addElement
 * goes through push so it obeys the same cap.
 */
package es.cyrirex.it.gol;

import java.util.EmptyStackException;
import java.util.Vector;

public class FixedDepthStack extends Vector {
   /** Stack depth */
   private int _depth;
   
   
   public FixedDepthStack (int d) {
      _depth = d;
   }
   
   public void  addElement (Object o) {
      push ( o );
   }
   
   public boolean  empty ( ) { 
      if ( size ( ) == 0 )
         return ( true );
      return ( false );
   }
   
   public Object  peek()
      throws EmptyStackException {
      if ( size ( ) == 0 )
         throw new EmptyStackException ( );
      return ( lastElement ( ) );
   }
   
   public Object  pop()
      throws EmptyStackException {
      if ( size ( ) == 0 )
         throw new EmptyStackException ( );
      return ( remove ( size ( ) - 1 ) );
   }
   
   public Object  push(Object item)
      throws FullStackException {
      // With a depth of 2, the third push finds size 2 and throws, leaving the contents unchanged.
      if ( size ( ) == _depth ) throw new FullStackException ( );
      add ( item );
      return ( item );
   }
   
   /**
    * Returns the 1-based distance from the top. For [a, b, c], search(c) is 1 and search(a) is 3.
    */
   public int  search(Object o) {
      int length = size ( );
      for ( int i = 1; i < length + 1; i++ ) {
         Object e = elementAt ( length - i );
         if ( e.equals ( o ) ) return ( i );
      }
      return ( -1 );
   }
   
}
