/*
 * Checks applyFilterSortPage on ResultSets whose items carry only a name property. The filter, the
 * descending sort and the offset/count page are applied in that order, and totalMatchedObjectCount
 * counts the matches before paging.
 */
package com.vmware.draasclientplugin.util.query;

import static org.junit.Assert.assertEquals;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;

import java.util.Arrays;

import org.junit.Test;

/** The filter, sort and page that the data adapters apply to their results. */
public class PCQueryUtilTest {

   private static ResultItem item(String name) {
      PropertyValue value = new PropertyValue();
      value.propertyName = "name";
      value.value = name;
      ResultItem item = new ResultItem();
      item.properties = new PropertyValue[] { value };
      return item;
   }

   private static String[] names(ResultSet result) {
      // Reads each item's first property as its name, which item() always puts there.
      return Arrays.stream(result.items).map(i -> (String) i.properties[0].value).toArray(String[]::new);
   }

   @Test
   public void filtersSortsThenPages() throws Exception {
      ResultSet result = new ResultSet();
      result.items = new ResultItem[] { item("vm-b"), item("host-a"), item("VM-d"), item("vm-a"), item("vm-c") };

      PropertyConstraint filter = new PropertyConstraint();
      filter.propertyName = "name";
      filter.comparator = Comparator.TEXTUALLY_MATCHES;
      // Of the five names, vm-b, VM-d, vm-a and vm-c match "vm"; VM-d matching shows that the
      // match ignores case, and host-a is dropped.
      filter.comparableValue = "vm";
      OrderingPropertySpec byName = new OrderingPropertySpec();
      byName.propertyNames = new String[] { "name" };
      byName.orderingType = SortType.DESCENDING;
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = filter;
      query.resourceSpec.propertySpecs = new PropertySpec[0];
      query.resultSpec = new ResultSpec();
      query.resultSpec.order = new OrderingCriteria();
      query.resultSpec.order.orderingProperties = new OrderingPropertySpec[] { byName };
      query.resultSpec.offset = 1;
      query.resultSpec.maxResultCount = 2;

      ResultSet paged = PCQueryUtil.applyFilterSortPage(result, query);
      // Sorted descending without regard to case, the four matches are VM-d, vm-c, vm-b, vm-a;
      // offset 1 skips VM-d and count 2 keeps vm-c and vm-b, while the total still counts all
      // four.
      assertEquals(4, (int) paged.totalMatchedObjectCount);
      assertEquals(Arrays.asList("vm-c", "vm-b"), Arrays.asList(names(paged)));

      query.resultSpec.offset = 4;
      // Paging the two-item set at offset 4 goes past its end and yields an empty array rather
      // than an error.
      assertEquals(0, PCQueryUtil.applyFilterSortPage(paged, query).items.length);

      // Without an order, the filtered items keep theirs, so that pages neither repeat nor skip.
      result.items = new ResultItem[] { item("vm-1"), item("vm-2"), item("vm-3"), item("vm-4"), item("vm-5"), item("vm-6") };
      query.resultSpec.order = null;
      query.resultSpec.offset = 0;
      query.resultSpec.maxResultCount = 5;
      // With offset 0 and count 5, the first five come back in input order and vm-6 falls beyond
      // the page.
      assertEquals(Arrays.asList("vm-1", "vm-2", "vm-3", "vm-4", "vm-5"),
                   Arrays.asList(names(PCQueryUtil.applyFilterSortPage(result, query))));
   }
}
