// The stand-in server's brain script (the event_handler_js asset): it gives an event the flows
// that the merged config lists for it, but for those marked not available. A flow that names a min_level is given once the user's level reaches it.
function flowsOf(config, name) {
  var event = (config.events || {})[name];
  var flows = [];
  if (event && event.flows) {
    for (var id in event.flows) {
      var flow = event.flows[id];
      if (flow.is_available !== false && (!flow.min_level || (config.level || 0) >= flow.min_level)) {
        flows.push(flow);
      }
    }
  }
  return flows;
}

function get_current_flow_android(callbackId) {
  var input = JSON.parse(Android.getInputParams(callbackId))[0];
  var flows = flowsOf(input.config, input.event.name);
  var result = {};
  if (flows.length == 1) {
    result.output = flows[0];
  } else if (flows.length > 1) {
    result.output = {"native_api_offers": flows};
  }
  Android.onResult(callbackId, JSON.stringify(result));
}

function on_state_change_android(callbackId) {
  Android.onResult(callbackId, "{}");
}
