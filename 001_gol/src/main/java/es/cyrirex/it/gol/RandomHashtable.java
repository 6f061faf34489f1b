package es.cyrirex.it.gol;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class extends <code>Hashtable</code> by adding methods to randomly return elements.
 *
 */
public class RandomHashtable extends Hashtable {

   /**
    * Builder for empty hastable
    */
   public RandomHashtable ( ) {
      super ( );
   }

   /**
    * Builder for an empty hashtable with given size.
    * 
    * @param size
    */
   public RandomHashtable ( int size ) {
      super ( size );
   }

   /**
    * Builder for an empty hashtable with given size and given load factor.
    * 
    * @param size
    * @param loadFactor
    */
   public RandomHashtable ( int size, float loadFactor ) {
      super ( size, loadFactor );
   }

   /**
    * Builder that creates a hashtable and adds all values
    * from a given map.
    * 
    * @param m
    */
   public RandomHashtable ( Map m ) {
      super ( m );
   }
   
   /**
    * Returns a key randomly from among the ones stored in the hashtable. 
    * 
    * @return null is table does not contain elements.
    */
   public Object randomKey ( ) {
      int n;
      Vector v = new Vector ( );
      // The keys are copied into a vector so that one can be picked by index.
      v.addAll ( keySet ( ) );
      
      n = v.size ( );
      if ( n  > 0 )
         return ( v.elementAt ( ( int ) Math.abs ( n * Math.random ( ) ) ) );
      return ( null );
   }
   
   /**
    * Returns a key randomly from among the ones stored in the hashtable.
    * The key must match the string given in the parameter. The string may contain
    * regular expressions and the key is returned only if it matches the regular
    * expression in the parameter.
    *  
    * @param regularExp
    * @return null if table does not contains elements that match the criterium.
    */
   public Object randomKey ( String regularExp ) {
      Vector v = new Vector ( );
      int n;
      
      for ( Iterator i=keySet().iterator(); i.hasNext(); ) {
         Object e = i.next();
         
         // String.matches needs the whole key to match, not a part of it: "a" does not match key
         // "abc", but "a.*" does.
         if ( e.toString() .matches ( regularExp ) )
            v.add ( e );
      }
      
      n = v.size ( );
      if ( n  > 0 )
         return ( v.elementAt ( ( int ) Math.abs ( n * Math.random ( ) ) ) );
      return ( null );
   }
   
   /**
    * Returns a value randomly from among the ones stored in the hashtable. 
    * 
    * @return null is table does not contain elements.
    */
   public Object randomValue ( ) {
      int n;
      // Each key contributes its value once, so a value stored under several keys is picked more
      // often.
      Vector v = new Vector ( values ( ) );
      
      n = v.size ( );
      if ( n  > 0 )
         return ( v.elementAt ( ( int ) Math.abs ( n * Math.random ( ) ) ) );
      return ( null );
   }
   
   /**
    * Returns a value randomly from among the ones stored in the hashtable.
    * The associated key must match the string given in the parameter. The
    * string may contain regular expressions and the value is returned only
    * if the associated key matches the regular expression in the parameter.
    *  
    * @param regularExp
    * @return null if table does not contains elements that match the criterium.
    */
   public Object randomValue ( String regularExp ) {
      Vector v = new Vector ( );
      int n;
      
      for ( Iterator i=keySet().iterator(); i.hasNext(); ) {
         Object k = i.next();
         
         if ( k.toString() .matches ( regularExp ) )
            v.add ( get ( k ) );
      }
      
      n = v.size ( );
      if ( n  > 0 )
         return ( v.elementAt ( ( int ) Math.abs ( n * Math.random ( ) ) ) );
      return ( null );
   }
}
