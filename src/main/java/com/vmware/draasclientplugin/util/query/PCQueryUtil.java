package com.vmware.draasclientplugin.util.query;

import com.vmware.vim.vmomi.core.util.Validate;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PCQueryUtil {
   private static final ResultItem[] EMPTY_RESULT_ITEMS = new ResultItem[0];

   /**
    * Apply filter, sort, and pagination on a result set.
    *
    * @param result
    * @param query
    * @return filtered, sorted, paginated resultset
    * @see #filterItems(ResultSet, QuerySpec)
    * @see #sortResult(ResultSet, ResultSpec)
    * @see #pageResult(ResultSet, ResultSpec)
    */
   public static ResultSet applyFilterSortPage(ResultSet result, final QuerySpec query) {
      // Without a query the result set is returned untouched.
      if (query == null) {
         return result;
      }
      // Order matters here. Filtering first lets totalMatchedObjectCount count all matches rather
      // than one page. Filtering keeps the items' order, sorting follows it, and paging comes last
      // to cut the sorted list.
      result = filterItems(result, query);
      sortResult(result, query.resultSpec);
      pageResult(result, query.resultSpec);
      return result;
   }

   /**
    * Will sort the result items according to the result spec.
    *
    * @param result
    * @param resultSpec
    * @see #sortResult(ResultItem[], ResultSpec)
    */
   public static void sortResult(final ResultSet result, final ResultSpec resultSpec) {
      if ((result != null) && !isEmpty(result.items)) {
         result.items = sortResult(result.items, resultSpec);
      }
   }

   /**
    * Will sort and return the result items according to the result spec.
    * If result spec, or order or resultItems is empty – no sort takes place.
    *
    * @param resultItems
    * @param resultSpec
    * @return the sorted result items or the input array if sort is not possible
    */
   public static ResultItem[] sortResult(final ResultItem[] resultItems, final ResultSpec resultSpec) {
      // Arrays.sort reorders the caller's array in place and is stable, so items that compare
      // equal keep their prior order.
      if ((resultSpec != null) && (resultSpec.order != null) && !isEmpty(resultItems)) {
         final Comparator<ResultItem> comparator = new ResultItemComparator(resultSpec.order);
         Arrays.sort(resultItems, comparator);
      }

      return resultItems;
   }

   /**
    * Changes the result set by paging the results according to the result spec.
    * Does nothing if there are no items, or paging parameters.
    *
    * @param result
    * @param resultSpec
    * @return weather there are any paging indicators found in result set.
    */
   public static boolean pageResult(final ResultSet result, final ResultSpec resultSpec) {
      if ((result == null) || (result.items == null) || (result.items.length <= 0) || (resultSpec == null)) {
         return false;
      }

      // A missing maxResultCount means no limit (-1), and a missing offset means 0. When both are
      // absent, the items are left untouched.
      final int maxResultCount = resultSpec.maxResultCount != null ? resultSpec.maxResultCount : -1;
      final int offset = resultSpec.offset != null ? resultSpec.offset : 0;

      if ((offset == 0) && (maxResultCount < 0)) {
         return false;
      }

      final ResultItem[] resultItems = result.items;

      final int beginIndex = offset;
      // An offset before the start or past the end yields an empty page that is still reported as
      // paged. Paging never changes totalMatchedObjectCount.
      if ((beginIndex < 0) || (beginIndex >= resultItems.length)) {
         result.items = EMPTY_RESULT_ITEMS;
         return true; // not found
      }
      final int endIndex;
      if (maxResultCount < 0) {
         endIndex = resultItems.length;
      } else {
         // Clamps the end to the array length. For example, 12 items with offset 10 and
         // maxResultCount 5 give a limit of 15, so items 10 and 11 are kept. A sum that overflows
         // int turns negative and is clamped the same way. A maxResultCount of 0 gives an empty
         // page.
         final int limit = offset + maxResultCount;
         if ((limit < 0) || (limit > resultItems.length)) {
            endIndex = resultItems.length;
         } else {
            endIndex = limit;
         }
      }

      result.items = Arrays.copyOfRange(resultItems, beginIndex, endIndex);

      return true;
   }

   /**
    * Change the result set and filter the result items looking for the resource spec's property constraints in properties
    * and match the candidate item value with the constraint's comparable value.
    * TODO: Doesn't support filtering by related objects constraints, yet!!!
    *
    * @param resultSet the result set containing the filtered results
    * @param query     the query spec, determining how the result set will be filtered
    * @return the result set received as a parameter, but with the filtered items (if filtering was supported)
    * @see #filterItems(ResultItem[], QuerySpec)
    */
   public static ResultSet filterItems(final ResultSet resultSet, final QuerySpec query) {
      if (resultSet == null) {
         // A null result set becomes a new, empty one with a count of 0.
         return newResultSet();
      }
      // An empty result set is returned without updating its count.
      if (isEmpty(resultSet.items)) {
         return resultSet;
      }

      resultSet.items = filterItems(resultSet.items, query);
      resultSet.totalMatchedObjectCount = resultSet.items.length;

      return resultSet;
   }

   /**
    * Return the candidate items if any of the filtering constraints have found a match.
    * TODO: Doesn't support filtering by related objects constraints, yet!!!
    *
    * @param items
    * @param query
    * @return all the items that have a matching match constraint & property
    * @see #filterItems(ResultSet, QuerySpec)
    * @see #collectPropertyConstraints(Constraint, Collection)
    * @see #getFilter(PropertyConstraint[])
    * @see #matches(String, String)
    */
   public static ResultItem[] filterItems(final ResultItem[] items, final QuerySpec query) {
      if (isEmpty(items)) {
         return new ResultItem[0];
      }

      // Requires a non-null query.
      final PropertyConstraint[] propertyConstraints = findAllPropertyConstraintsInRequestSpec(query);

      // Only one search text is used, but it is matched against the property of every collected
      // constraint, including non-textual and related-object ones. An item is kept when any of
      // those properties contains the text.
      final String filter = getFilter(propertyConstraints);
      //there is no UI text filter specified in the query, return all
      if (filter == null) {
         return items;
      }

      // The set keeps an item once even when several of its properties match. The resulting array
      // keeps the items' order.
      final Set<ResultItem> filteredItems = new LinkedHashSet<>();
      for (final ResultItem item : items) {
         for (final PropertyConstraint propertyConstraint : propertyConstraints) {
            for (final PropertyValue value : item.properties) {
               if (value.propertyName.equals(propertyConstraint.propertyName)) {
                  final Object comparableValue = value.value;
                  if ((comparableValue != null) && matches(comparableValue.toString(), filter)) {
                     filteredItems.add(item);
                  }
               }
            }
         }
      }

      return filteredItems.toArray(new ResultItem[filteredItems.size()]);
   }

   /**
    * Extracts all the property constraints from the constraint,
    * flattening the nested constraints (if any)
    * and adds them to the property constraint collection.
    *
    * @param constraint
    * @param propertyConstraints mutable collection
    */
   public static void collectPropertyConstraints(final Constraint constraint, final Collection<PropertyConstraint> propertyConstraints) {
      if (constraint == null) {
         return;
      }
      Validate.notNull("Property constraint is null. ", propertyConstraints);

      // Constraints on related objects are flattened in as if they named properties of the item
      // itself.
      if (constraint instanceof PropertyConstraint) {
         propertyConstraints.add((PropertyConstraint) constraint);
      } else if (constraint instanceof RelationalConstraint) {
         final Constraint relationalConstraint = ((RelationalConstraint) constraint).constraintOnRelatedObject;

         collectPropertyConstraints(relationalConstraint, propertyConstraints);
      } else if (constraint instanceof CompositeConstraint) {
         final CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
         if (compositeConstraint.nestedConstraints != null) {
            for (final Constraint nestedConstraint : compositeConstraint.nestedConstraints) {
               collectPropertyConstraints(nestedConstraint, propertyConstraints);
            }
         }
      }
   }

   //---- private methods (PRIVATE)
   private static boolean isEmpty(final Object[] array) {
      return (array == null) || (array.length == 0);
   }

   // the first textual match constraint with a value is used as the filter
   private static String getFilter(final PropertyConstraint[] propertyConstraints) {
      // Returns null when no textual match constraint carries a value, which turns filtering off.
      for (final PropertyConstraint propertyConstraint : propertyConstraints) {
         if (propertyConstraint.comparator == com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES) {
            final Object value = propertyConstraint.comparableValue;
            if (value != null) {
               return value.toString();
            }
         }
      }
      return null;
   }

   /**
    * Case-insensitive substring test. An empty filter matches every value.
    */
   private static boolean matches(final String name, final String filter) {
      return name.toLowerCase().contains(filter.toLowerCase());
   }

   /**
    * Extracts property constraints from query spec's resource spec (if applicable).
    * This way all the filtering/sorting criteria specified in the request are collected for further processing.
    *
    * @param query
    * @return already processed property constraints found in query
    */
   private static PropertyConstraint[] findAllPropertyConstraintsInRequestSpec(final QuerySpec query) {
      Validate.notNull("Query spec is null", query);

      final List<PropertyConstraint> propertyConstraints = new ArrayList<>();
      final ResourceSpec resourceSpec = query.resourceSpec;

      if (resourceSpec != null) {
         collectPropertyConstraints(resourceSpec.constraint, propertyConstraints);
      }

      return propertyConstraints.toArray(new PropertyConstraint[propertyConstraints.size()]);
   }

   /**
    * Wrapper to easily create resource set with initialization of its fields.
    *
    * @param items result set items
    * @return instantiated result set
    */
   private static ResultSet newResultSet(final ResultItem... items) {
      final ResultSet result = new ResultSet();

      result.items = items;
      // Called with no arguments, items is an empty array, so the count is 0.
      result.totalMatchedObjectCount = items != null ? items.length : null;

      return result;
   }

}
