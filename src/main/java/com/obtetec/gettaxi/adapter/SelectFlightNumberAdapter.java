/*
 * Shows flight choices: each FlightNumberInfo fills one row with its flight number and its
 * departure and arrival times and airports. The text is copied straight from the bean, with no
 * formatting, filtering or fallback for empty values. The adapter is built with only a context, so
 * its rows come from the base class's list handling.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.FlightNumberInfo;
import com.obtetec.util.ArrayListRecyclerAdapter;

public class SelectFlightNumberAdapter extends ArrayListRecyclerAdapter<FlightNumberInfo, SelectFlightNumberAdapter.ViewHolder> {

    public SelectFlightNumberAdapter(Context context) {
        super(context);
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_flight_number, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each of the five fields goes into its own text view, one to one.
        FlightNumberInfo data = getItem(position);
        holder.textFlightNumber.setText(data.getFlightNumber());
        holder.textDepartureTime.setText(data.getDepartureTime());
        holder.textDepartureAirport.setText(data.getDepartureAirport());
        holder.textArrivalTime.setText(data.getArrivalTime());
        holder.textArrivalAirport.setText(data.getArrivalAirport());
    }

    /**
     * Looks up the five text views once per holder, so binding only sets their text.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textFlightNumber,textDepartureTime, textDepartureAirport,textArrivalTime,textArrivalAirport;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            textFlightNumber = itemView.findViewById(R.id.text_flightNumber);
            textDepartureTime = itemView.findViewById(R.id.text_departure_time);
            textDepartureAirport = itemView.findViewById(R.id.text_departure_airport);
            textArrivalTime = itemView.findViewById(R.id.text_arrival_time);
            textArrivalAirport = itemView.findViewById(R.id.text_arrival_airport);
        }
    }
}
