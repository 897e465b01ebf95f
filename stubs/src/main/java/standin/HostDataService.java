/*
 * Part of the host stand-in (the host client is not rebuilt): its DataService and
 * DataServiceExtensionRegistry. A query on one object (ObjectIdentityConstraint) goes to the
 * PropertyProviderAdapter registered for the object's type, one PropertySpec a property; any other
 * query goes to the DataProviderAdapter offered for its constraint's target type.
 */
package standin;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostDataService implements DataService, DataServiceExtensionRegistry {
   private final ObjectReferenceService _references;
   private final Map<String, PropertyProviderAdapter> _propertyProviders = new ConcurrentHashMap<>();
   private final Map<String, DataProviderAdapter> _dataProviders = new ConcurrentHashMap<>();

   public HostDataService(ObjectReferenceService references) {
      _references = references;
   }

   @Override
   public void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] typeInfos) {
      for (TypeInfo typeInfo : typeInfos) {
         _propertyProviders.put(typeInfo.type, adapter);
      }
   }

   @Override
   public void unregisterDataAdapter(Object adapter) {
      _propertyProviders.values().removeIf(registered -> registered == adapter);
      _dataProviders.values().removeIf(registered -> registered == adapter);
   }

   /** Offers a data provider adapter for the queries of one type. */
   public void addDataProvider(String type, DataProviderAdapter adapter) {
      _dataProviders.put(type, adapter);
   }

   @Override
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new ResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         QuerySpec query = request.querySpec[i];
         ResultSet result;
         try {
            result = query.resourceSpec.constraint instanceof ObjectIdentityConstraint
                  ? queryObject(query) : queryType(query);
         } catch (Exception e) {
            result = new ResultSet();
            result.error = e;
         }
         result.queryName = query.name;
         response.resultSet[i] = result;
      }
      return response;
   }

   private ResultSet queryObject(QuerySpec query) {
      Object target = ((ObjectIdentityConstraint) query.resourceSpec.constraint).target;
      String type = _references.getResourceObjectType(target);
      PropertyProviderAdapter adapter = _propertyProviders.get(type);
      if (adapter == null) {
         ResultSet empty = new ResultSet();
         empty.items = new ResultItem[0];
         empty.totalMatchedObjectCount = 0;
         return empty;
      }
      List<PropertySpec> specs = new ArrayList<>();
      for (PropertySpec spec : query.resourceSpec.propertySpecs) {
         for (String name : spec.propertyNames) {
            PropertySpec single = new PropertySpec();
            single.type = type;
            single.propertyNames = new String[] { name };
            single.parameters = spec.parameters;
            specs.add(single);
         }
      }
      PropertyRequestSpec request = new PropertyRequestSpec();
      request.objects = new Object[] { target };
      request.properties = specs.toArray(new PropertySpec[0]);
      return adapter.getProperties(request);
   }

   private ResultSet queryType(QuerySpec query) throws Exception {
      String type = query.resourceSpec.constraint.targetType;
      DataProviderAdapter adapter = _dataProviders.get(type);
      if (adapter == null) {
         throw new IllegalArgumentException("No data provider for " + type);
      }
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { query };
      return adapter.getData(request).resultSet[0];
   }
}
