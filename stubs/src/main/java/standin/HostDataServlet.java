/*
 * Part of the host stand-in (the host client is not rebuilt): takes the host's data requests over
 * HTTP in the plainest form and answers JSON.
 *
 *   GET /host/data?objectId=<id>&properties=a,b
 *       the properties of one object, through the host's DataService;
 *   GET /host/data?type=<type>&properties=a,b[&objectType=<type>][&parameter=<id>...]
 *       a query of a data type (such as EventClassification), its properties given the objects
 *       as parameters, through the host's DataService;
 *   GET /host/dataAccess?objectId=<id>&properties=a,b
 *       the plug-in's own data access service (its bean drDataAccessService): the object's
 *       property values and uid.
 */
package standin;

import com.google.gson.Gson;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Turns each GET into one host data query, or into reflective calls on the plug-in's
 * drDataAccessService bean, and writes the answer as JSON. Only the first result set of the host's
 * answer is sent. Any exception, including one from a missing properties parameter, gives status
 * 500 and an error entry, with the cause taken out of an InvocationTargetException.
 */
class HostDataServlet extends HttpServlet {
   private final HostStandin _host;
   private final ObjectReferences _references = new ObjectReferences();

   HostDataServlet(HostStandin host) {
      _host = host;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      Map<String, Object> answer;
      try {
         String[] properties = req.getParameter("properties").split(",");
         answer = "/dataAccess".equals(req.getPathInfo())
               ? dataAccess(req.getParameter("objectId"), properties)
               : toJson(_host.getDataService().getData(request(req, properties)).resultSet[0]);
      } catch (Exception e) {
         resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         answer = new LinkedHashMap<>();
         answer.put("error", String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e));
      }
      resp.setContentType("application/json");
      resp.getWriter().write(new Gson().toJson(answer));
   }

   private RequestSpec request(HttpServletRequest req, String[] properties) {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = properties;
      Constraint constraint;
      String objectId = req.getParameter("objectId");
      if (objectId != null) {
         ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
         identity.target = _references.getReference(objectId);
         constraint = identity;
      } else {
         String objectType = req.getParameter("objectType");
         if (objectType != null) {
            PropertyConstraint byType = new PropertyConstraint();
            byType.propertyName = "objectType";
            byType.comparator = Comparator.EQUALS;
            byType.comparableValue = objectType;
            constraint = byType;
         } else {
            constraint = new Constraint();
         }
         constraint.targetType = req.getParameter("type");
         List<ParameterSpec> parameters = new ArrayList<>();
         for (String id : req.getParameterValues("parameter") == null
               ? new String[0] : req.getParameterValues("parameter")) {
            ParameterSpec parameter = new ParameterSpec();
            parameter.parameter = _references.getReference(id);
            parameters.add(parameter);
         }
         propertySpec.parameters = parameters.toArray(new ParameterSpec[0]);
      }
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = constraint;
      query.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { query };
      return request;
   }

   private Map<String, Object> dataAccess(String objectId, String[] properties) throws Exception {
      Object service = _host.getPluginContext().getBean("drDataAccessService");
      PropertyValue[] values = (PropertyValue[]) service.getClass()
            .getMethod("getProperties", String.class, String[].class)
            .invoke(service, objectId, properties);
      Map<String, Object> answer = new LinkedHashMap<>();
      answer.put("uid", service.getClass().getMethod("getObjectUid", String.class).invoke(service, objectId));
      answer.put("properties", toJson(values));
      return answer;
   }

   private static Map<String, Object> toJson(ResultSet resultSet) {
      Map<String, Object> answer = new LinkedHashMap<>();
      if (resultSet.error != null) {
         answer.put("error", resultSet.error.toString());
      }
      List<Object> items = new ArrayList<>();
      for (ResultItem item : resultSet.items == null ? new ResultItem[0] : resultSet.items) {
         Map<String, Object> json = new LinkedHashMap<>();
         json.put("resourceObject", String.valueOf(item.resourceObject));
         json.put("properties", toJson(item.properties));
         items.add(json);
      }
      answer.put("items", items);
      answer.put("totalMatchedObjectCount", resultSet.totalMatchedObjectCount);
      return answer;
   }

   private static Map<String, Object> toJson(PropertyValue[] values) {
      Map<String, Object> json = new LinkedHashMap<>();
      for (PropertyValue value : values) {
         json.put(value.propertyName, value.value);
      }
      return json;
   }
}
