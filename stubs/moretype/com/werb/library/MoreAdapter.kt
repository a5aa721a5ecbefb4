// Stand-in for com.werb.library.MoreAdapter (werb MoreType, not served): a RecyclerView adapter over a list of items of
// any types. Holder classes are registered with a layout; each item is bound by the holder registered for its type
// (MoreViewHolder<T>'s T), or by the registration a MultiLink registered for its type chooses. Holders are created by
// reflection, get the registration's click listener, and have their @MoreInject fields filled from its values. An item
// no registration covers is bound by the app's one holder class for its type that carries @LayoutID.
package com.werb.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.werb.library.action.MoreClickListener
import com.werb.library.annotation.MoreInject
import com.werb.library.link.LayoutID
import com.werb.library.link.MoreLink
import com.werb.library.link.MultiLink
import com.werb.library.link.RegisterItem
import com.werb.library.link.XDiffCallback
import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

class MoreAdapter : RecyclerView.Adapter<MoreViewHolder<Any>>(), MoreLink {

    /** The rows, in order. Changing it directly needs a notify call afterwards. */
    val list: MutableList<Any> = mutableListOf()

    private var attachedRecyclerView: RecyclerView? = null
    private var soleRegister = false
    private val ownLinks = Registry()
    /** The registrations rows were bound with; a view type is an index into it. */
    private val boundTypes = mutableListOf<RegisterItem>()

    override fun attachTo(view: RecyclerView): MoreLink {
        view.adapter = this
        return this
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
    }

    fun getRecyclerView(): RecyclerView? = attachedRecyclerView

    /** [listener] is told the number of rows after every change of the rows that is notified. */
    fun addOnCountChangedListener(listener: (Int) -> Unit) {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = listener(itemCount)
            override fun onItemRangeChanged(positionStart: Int, count: Int) = listener(itemCount)
            override fun onItemRangeInserted(positionStart: Int, count: Int) = listener(itemCount)
            override fun onItemRangeRemoved(positionStart: Int, count: Int) = listener(itemCount)
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = listener(this@MoreAdapter.itemCount)
        })
    }

    // ---- registration

    override fun register(registerItem: RegisterItem) {
        val link = Link(dataTypeOf(registerItem.clazzViewHolder, MoreViewHolder::class.java), registerItem, null)
        ownLinks.add(link)
        if (!soleRegister) shared.add(link)
    }

    override fun register(
        clazz: Class<out MoreViewHolder<*>>,
        clickListener: MoreClickListener?,
        injectValue: Map<String, Any>?
    ) {
        val layout = clazz.getAnnotation(LayoutID::class.java)
            ?: throw IllegalArgumentException("${clazz.name} has no @LayoutID: register it with a RegisterItem")
        register(RegisterItem(layout.layoutId, clazz, clickListener, injectValue))
    }

    override fun multiRegister(link: MultiLink<*>) {
        val entry = Link(dataTypeOf(link.javaClass, MultiLink::class.java), null, link)
        ownLinks.add(entry)
        if (!soleRegister) shared.add(entry)
    }

    override fun userSoleRegister() {
        soleRegister = true
    }

    // ---- data

    /** Appends [data]; a List appends each of its items. */
    fun loadData(data: Any) {
        loadData(list.size, data)
    }

    /** Inserts [data] at [index]; a List inserts each of its items. */
    fun loadData(index: Int, data: Any) {
        if (data is List<*>) {
            val items = data.filterNotNull()
            list.addAll(index, items)
            notifyItemRangeInserted(index, items.size)
        } else {
            list.add(index, data)
            notifyItemInserted(index)
        }
    }

    fun getData(position: Int): Any = list[position]

    /** The position of [data], or -1. */
    fun getDataIndex(data: Any): Int = list.indexOf(data)

    fun replaceData(position: Int, data: Any) {
        list[position] = data
        notifyItemChanged(position)
    }

    /** Removes every row and redraws the list. */
    fun removeAllData() {
        list.clear()
        notifyDataSetChanged()
    }

    /** Removes every row without telling the RecyclerView; the caller notifies. */
    fun removeAllNotRefresh() {
        list.clear()
    }

    /** Removes the row holding [data], if any. */
    fun removeData(data: Any) {
        val position = list.indexOf(data)
        if (position >= 0) removeData(position)
    }

    /** Removes the row at [position]; a position with no row removes nothing. */
    fun removeData(position: Int) {
        if (position !in list.indices) return
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    /** Removes the rows from [index] to the end. */
    fun removeDataFromIndex(index: Int) {
        if (index < 0 || index >= list.size) return
        val count = list.size - index
        list.subList(index, list.size).clear()
        notifyItemRangeRemoved(index, count)
    }

    /**
     * Replaces the rows from [index] to the end with [newData] (a List gives its items) and updates the RecyclerView
     * with the changes a [diffUtilClazz], created from the old and the new rows, finds.
     */
    fun refresh(index: Int, newData: Any, diffUtilClazz: Class<out XDiffCallback>) {
        val oldList = list.toList()
        val newList = oldList.take(index.coerceIn(0, oldList.size)) +
            if (newData is List<*>) newData.filterNotNull() else listOf(newData)
        val callback = diffUtilClazz.getDeclaredConstructor(List::class.java, List::class.java)
            .apply { isAccessible = true }
            .newInstance(oldList, newList)
        val result = DiffUtil.calculateDiff(callback)
        list.clear()
        list.addAll(newList)
        result.dispatchUpdatesTo(this)
    }

    // ---- RecyclerView.Adapter

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int {
        val item = list[position]
        val registerItem = registrationOf(item)
        val type = boundTypes.indexOf(registerItem)
        if (type >= 0) return type
        boundTypes.add(registerItem)
        return boundTypes.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreViewHolder<Any> {
        val registerItem = boundTypes[viewType]
        val view = LayoutInflater.from(parent.context).inflate(registerItem.layoutId, parent, false)
        val constructor = registerItem.clazzViewHolder.getDeclaredConstructor(View::class.java)
        constructor.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val holder = constructor.newInstance(view) as MoreViewHolder<Any>
        holder.moreClickListener = registerItem.clickListener
        registerItem.injectValue?.let {
            holder.injectValueMap.putAll(it)
            inject(holder, it)
        }
        return holder
    }

    override fun onViewRecycled(holder: MoreViewHolder<Any>) {
        holder.unBindData()
    }

    override fun onBindViewHolder(holder: MoreViewHolder<Any>, position: Int) {
        holder.bindData(list[position])
    }

    override fun onBindViewHolder(holder: MoreViewHolder<Any>, position: Int, payloads: MutableList<Any>) {
        holder.bindData(list[position], payloads)
    }

    private fun registrationOf(item: Any): RegisterItem {
        val link = ownLinks.find(item) ?: (if (soleRegister) null else shared.find(item))
            ?: attachedRecyclerView?.let { annotatedHolders(item.javaClass.classLoader!!, it.context.packageName).find(item) }
            ?: throw IllegalStateException("No holder is registered for ${item.javaClass.name}")
        link.registerItem?.let { return it }
        @Suppress("UNCHECKED_CAST")
        return (link.multiLink as MultiLink<Any>).link(item)
    }

    /** Fills the holder's fields annotated @MoreInject(key) with values[key], where values has the key. */
    private fun inject(holder: MoreViewHolder<Any>, values: Map<String, Any>) {
        var clazz: Class<*>? = holder.javaClass
        while (clazz != null && clazz != MoreViewHolder::class.java) {
            for (field in clazz.declaredFields) {
                val key = field.getAnnotation(MoreInject::class.java)?.key ?: continue
                if (values.containsKey(key)) {
                    field.isAccessible = true
                    field.set(holder, values[key])
                }
            }
            clazz = clazz.superclass
        }
    }

    /** A registration for the items of [dataType]: a fixed [registerItem], or a [multiLink] choosing one per item. */
    private class Link(val dataType: Class<*>, val registerItem: RegisterItem?, val multiLink: MultiLink<*>?)

    private class Registry {
        private val links = mutableListOf<Link>()

        /** A later registration for the same data type replaces the earlier one. */
        @Synchronized
        fun add(link: Link) {
            links.removeAll { it.dataType == link.dataType }
            links.add(link)
        }

        /** The registration of the nearest type of [item]: its own class first, then the most specific supertype. */
        @Synchronized
        fun find(item: Any): Link? {
            links.lastOrNull { it.dataType == item.javaClass }?.let { return it }
            val matches = links.filter { it.dataType.isInstance(item) }
            return matches.lastOrNull { candidate ->
                matches.none { it !== candidate && candidate.dataType.isAssignableFrom(it.dataType) }
            }
        }
    }

    companion object {
        /** The registrations of adapters that did not call userSoleRegister. */
        private val shared = Registry()

        private var annotated: Registry? = null

        /**
         * The app's holders annotated @LayoutID, by data type, for the rows no registration covers: the library
         * registers them at build time; here the app's package is read once from its class files. A data type two
         * holders bind is left out.
         */
        @Synchronized
        private fun annotatedHolders(loader: ClassLoader, packageName: String): Registry = annotated ?: Registry().also { registry ->
            val root = packageName.replace('.', '/')
            val marker = ("L" + LayoutID::class.java.name.replace('.', '/') + ";").toByteArray()
            val names = LinkedHashSet<String>()
            for (url in loader.getResources(root).toList().distinct()) {
                when (url.protocol) {
                    "file" -> java.io.File(url.toURI()).walkTopDown().filter { it.name.endsWith(".class") && contains(it.readBytes(), marker) }
                        .forEach { names.add(root + "/" + it.relativeTo(java.io.File(url.toURI())).invariantSeparatorsPath) }
                    "jar" -> java.util.jar.JarFile((url.openConnection() as java.net.JarURLConnection).jarFileURL.path).use { jar ->
                        jar.entries().toList().filter { it.name.startsWith("$root/") && it.name.endsWith(".class") }
                            .filter { e -> jar.getInputStream(e).use { contains(it.readBytes(), marker) } }.forEach { names.add(it.name) }
                    }
                }
            }
            val byType = names.distinct().map { Class.forName(it.removeSuffix(".class").replace('/', '.'), false, loader) }
                .filter { MoreViewHolder::class.java.isAssignableFrom(it) && !java.lang.reflect.Modifier.isAbstract(it.modifiers) }
                .groupBy { dataTypeOf(it, MoreViewHolder::class.java) }
            for ((type, holders) in byType) {
                @Suppress("UNCHECKED_CAST")
                val holder = holders.singleOrNull() as Class<out MoreViewHolder<*>>? ?: continue
                registry.add(Link(type, RegisterItem(holder.getAnnotation(LayoutID::class.java).layoutId, holder), null))
            }
            annotated = registry
        }

        private fun contains(bytes: ByteArray, part: ByteArray): Boolean =
            (0..bytes.size - part.size).any { i -> part.indices.all { bytes[i + it] == part[it] } }

        /** The class bound to [base]'s single type parameter in [clazz]'s supertypes (Any when it stays open). */
        private fun dataTypeOf(clazz: Class<*>, base: Class<*>): Class<*> {
            val bindings = HashMap<TypeVariable<*>, Type>()
            var current: Class<*>? = clazz
            while (current != null && current != base) {
                val superType = current.genericSuperclass
                val superClass = current.superclass ?: break
                if (superType is ParameterizedType) {
                    val params = superClass.typeParameters
                    superType.actualTypeArguments.forEachIndexed { i, arg ->
                        bindings[params[i]] = if (arg is TypeVariable<*>) bindings[arg] ?: arg else arg
                    }
                }
                current = superClass
            }
            if (current != base) throw IllegalArgumentException("${clazz.name} does not extend ${base.name}")
            return rawClass(bindings[base.typeParameters[0]])
        }

        private fun rawClass(type: Type?): Class<*> = when (type) {
            is Class<*> -> type
            is ParameterizedType -> rawClass(type.rawType)
            is GenericArrayType -> java.lang.reflect.Array.newInstance(rawClass(type.genericComponentType), 0).javaClass
            is WildcardType -> rawClass(type.upperBounds.firstOrNull())
            is TypeVariable<*> -> rawClass(type.bounds.firstOrNull())
            else -> Any::class.java
        }
    }
}
