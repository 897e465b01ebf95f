package com.vmware.draasclientplugin.util.query;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.SortType;

import java.util.Comparator;

/**
 * A result item comparator that uses the sorting criteria specified during instantiation to determine the order
 * of two result items.
 * The sorting is done on the basis of one or more property values.
 */
public class ResultItemComparator implements Comparator<ResultItem> {

   /**
    * The criteria may be null or empty, in which case every pair compares equal.
    */
   private final OrderingCriteria _orderingCriteria;

   public ResultItemComparator(final OrderingCriteria orderingCriteria) {
      _orderingCriteria = orderingCriteria;
   }

   /**
    * Compares
    *
    * @param prop1
    * @param prop2
    * @param ascending if false, the result will be inversed
    * @return 0 if either of them is null. Otherwise the compare result. Inversed if the order is descending.
    */
   private int compareTo(final PropertyValue prop1, final PropertyValue prop2, final boolean ascending) {
      // A missing property or value on either side counts as equal, so the next ordering property
      // decides.
      int compareResult = 0;
      if ((prop1 == null) || (prop1.value == null) || (prop2 == null) || (prop2.value == null)) {
         return compareResult;
      }
      final Object val1 = prop1.value;
      final Object val2 = prop2.value;

      //basic comparison
      if ((val1 instanceof String) && (val2 instanceof String)) {
         compareResult = ((String) val1).toLowerCase().compareTo(((String) val2).toLowerCase());
      } else if (val1 instanceof Comparable) {
         compareResult = ((Comparable) val1).compareTo(val2);
      } else {
         compareResult = prop1.value.toString().compareToIgnoreCase(prop2.value.toString());
      }

      //negate for descending order
      return ascending ? compareResult : (-compareResult);
   }


   @Override
   public int compare(final ResultItem resItem1, final ResultItem resItem2) {
      if ((_orderingCriteria == null) || (_orderingCriteria.orderingProperties == null) || (_orderingCriteria.orderingProperties.length <= 0)) { //null safe
         return 0;
      }

      //go all through the sort
      for (final OrderingPropertySpec propSpec : _orderingCriteria.orderingProperties) {
         for (final String prop : propSpec.propertyNames) {
            final PropertyValue prop1 = getPropertyValue(resItem1, prop);
            final PropertyValue prop2 = getPropertyValue(resItem2, prop);
            final int comparisonValue = compareTo(prop1, prop2, propSpec.orderingType == SortType.ASCENDING);
            if (comparisonValue != 0) { //we have sorting
               return comparisonValue;
            }
         }
      }

      return 0;
   }

   /**
    * Looks through all value objects of the result items and extracts the required by the criteria property values.
    *
    * @param resultItem
    * @param propName
    * @return property value or null if the property is not found within this result item's value collection.
    */
   private PropertyValue getPropertyValue(final ResultItem resultItem, final String propName) {
      // The first property with a matching name wins, and null entries are skipped.
      if ((resultItem == null) || (resultItem.properties == null) || (propName == null) || (propName.length() == 0)) { //nulls-->break
         return null;
      }
      for (final PropertyValue propValue : resultItem.properties) {
         if (propValue == null) {
            continue;
         }
         if (propName.equals(propValue.propertyName)) {
            return propValue;
         }
      }
      //property not found
      return null;
   }

}
