// typhoons with forecasts
exist5daysForecast['TC2625'] = true;
