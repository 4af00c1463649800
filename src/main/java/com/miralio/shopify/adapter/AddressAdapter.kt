/*
 * Lists Storefront mailing addresses in a RecyclerView, each row showing the name, an optional
 * company, the merged address text and a default label when the row's id equals defaultId. The
 * caller registers a SetOnItemClick through setOnItemClickListener to receive edit, remove and row
 * taps as adapter positions; with no listener registered, taps do nothing. A null list shows zero
 * rows.
 */
package com.miralio.shopify.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.miralio.shopify.databinding.AdapterAddressBinding
import com.miralio.shopify.utils.mergeAddress
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

class AddressAdapter(
    private val context: FragmentActivity,
    private var arrayList: ArrayList<Storefront.MailingAddress>?
) :
    RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

    class ViewHolder(binding: AdapterAddressBinding) : RecyclerView.ViewHolder(binding.root) {
        var binding: AdapterAddressBinding? = binding
    }


    private var setOnItemClick: SetOnItemClick? = null
    /**
     * Compared with each address id at bind time, so changing it only affects rows bound
     * afterwards.
     */
    var defaultId: ID? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            AdapterAddressBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return arrayList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mailingAddress = arrayList?.get(position)

        holder.binding?.let { binding ->
            binding.name.text = String.format("%s %s", mailingAddress?.firstName, mailingAddress?.lastName)

            mailingAddress?.company?.let {
                binding.company.visibility = View.VISIBLE
                binding.company.text = it
            }?: run { binding.company.visibility = View.GONE }
            binding.address.text = mailingAddress?.mergeAddress()

            mailingAddress?.id?.let {
                // With defaultId null the label is hidden on every row that has an id; only one
                // matching id shows it.
                if (defaultId != null && it == defaultId) {
                    binding.defaultLabel.visibility = View.VISIBLE
                } else {
                    binding.defaultLabel.visibility = View.GONE
                }
            }

            // The listeners report the position passed to this bind, not the address itself; the
            // receiver looks the address up in its own list by that index.
            binding.edit.setOnClickListener {
                setOnItemClick?.onEdit(position)
            }

            binding.delete.setOnClickListener {
                setOnItemClick?.onRemove(position)
            }

            holder.binding?.root?.setOnClickListener {
                setOnItemClick?.onItemClick(position)
            }
        }
    }

    fun setOnItemClickListener(setOnItemClick: SetOnItemClick) {
        this.setOnItemClick = setOnItemClick
    }

    interface SetOnItemClick{
        fun onEdit(position: Int)

        fun onRemove(position: Int)

        fun onItemClick(position: Int)
    }

}
