/*
 * Reads the scenario file named by the first argument, a JSON object with "records", "currUserId"
 * and "calls". The records go into the static store once, so each call works on whatever the calls
 * before it saved. Each call is dispatched by its "method" name in run, and a failing call prints
 * its message without stopping the calls after it.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.MemoryStore;
import kd.pmgt.pmct.api.ContractService;
import kd.pmgt.pmct.service.impl.ContractServiceImpl;

/**
 * Plays the ERP platform's part: loads the records of a JSON file into the stand-in store, sets the current user,
 * runs the file's calls through ContractService in order and prints what each did, then every record in the store.
 */
public class ContractServiceExample {

    public static void main(String[] args) throws Exception {
        // OrderedField keeps every object's keys in the order written, so records are stored in
        // file order and a call's amounts map keeps its fields in that order.
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0])), Feature.OrderedField);
        MemoryStore.load(scenario.getJSONObject("records"));
        // getLongValue gives 0 when "currUserId" is absent.
        RequestContext.get().setCurrUserId(scenario.getLongValue("currUserId"));
        ContractService service = new ContractServiceImpl();
        for (Object item : scenario.getJSONArray("calls")) {
            JSONObject call = (JSONObject) item;
            String method = call.getString("method");
            try {
                System.out.println(method + ": " + run(service, method, call));
            } catch (RuntimeException e) {
                System.out.println(method + ": " + e.getMessage());
            }
        }
        // WriteDateUseDateFormat prints dates as formatted text rather than as epoch milliseconds.
        System.out.println(JSON.toJSONString(MemoryStore.toJSON(), SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat));
    }

    private static Object run(ContractService service, String method, JSONObject call) {
        JSONObject params = call.getJSONObject("params");
        switch (method) {
            case "updateContractField":
                // The two update methods return nothing, so "ok" is printed for them; a missing
                // "pk" is read as 0.
                service.updateContractField(call.getLongValue("pk"), amounts(params));
                return "ok";
            case "updateContractPayItemField":
                service.updateContractPayItemField(call.getLongValue("pk"), amounts(params));
                return "ok";
            case "updateContractInvoiceInfo":
                return service.updateContractInvoiceInfo(params);
            default:
                throw new IllegalArgumentException("unknown method: " + method);
        }
    }

    private static Map<String, BigDecimal> amounts(JSONObject params) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        // Each value is read with getBigDecimal. A call without "params" makes keySet throw
        // NullPointerException, which main catches and prints.
        params.keySet().forEach(field -> amounts.put(field, params.getBigDecimal(field)));
        return amounts;
    }
}
